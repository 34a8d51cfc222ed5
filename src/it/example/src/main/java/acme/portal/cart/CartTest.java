/*
 * Dependency fixtures: checkout's chain stops at addItem, which has no method-level @Test, while
 * emptyCart and removeItem depend on each other and form a cycle.
 */
package acme.portal.cart;

import com.zenvivo.selenium.testagent.annotation.Module;
import com.zenvivo.selenium.testagent.base.TaasBase;
import org.testng.annotations.Test;

@Module(name = "Cart")
@Test
public class CartTest extends TaasBase {
    @Test(dependsOnMethods = "addItem")
    public void checkout() {
    }

    public void addItem() {
    }

    @Test(dependsOnMethods = "removeItem")
    public void emptyCart() {
    }

    @Test(dependsOnMethods = "emptyCart")
    public void removeItem() {
    }
}
