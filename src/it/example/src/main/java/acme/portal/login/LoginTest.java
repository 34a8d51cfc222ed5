/*
 * Login module fixtures covering an id-mapped case, a dependency chain and a disabled test, each
 * of which ExampleProjectIT checks.
 */
package acme.portal.login;

import acme.portal.helper.LoginHelper;
import com.zenvivo.selenium.testagent.annotation.Module;
import com.zenvivo.selenium.testagent.annotation.TestCase;
import com.zenvivo.selenium.testagent.base.TaasBase;
import org.testng.Assert;
import org.testng.annotations.Test;

@Module(name = "Login")
public class LoginTest extends TaasBase {
    @TestCase(id = "TC-101")
    @Test(description = "User signs in")
    public void signIn() {
        Assert.assertEquals(LoginHelper.signIn("ann"), "session-ann");
    }

    @Test(dependsOnMethods = "signIn")
    public void openDashboard() {
        LoginHelper.signIn("bob");
    }

    /**
     * Disabled with enabled = false yet still listed; its locator carries both ancestors,
     * openDashboard then signIn.
     */
    @Test(dependsOnMethods = "openDashboard", enabled = false)
    public void signOut() {
    }
}
