/*
 * Root-package test whose single helper call ExampleProjectIT expects in the develop method-call
 * map.
 */
package acme.portal;

import acme.portal.helper.LoginHelper;
import com.zenvivo.selenium.testagent.base.TaasBase;
import org.testng.annotations.Test;

public class SmokeTest extends TaasBase {
    @Test
    public void homePageLoads() {
        LoginHelper.signIn("guest");
    }
}
