/**
 * Package annotations naming the top two levels of the scanned test-case tree.
 */
@License(name = "Acme Corp")
@SubSystem(name = "Customer Portal")
package acme.portal;

import com.zenvivo.selenium.testagent.annotation.License;
import com.zenvivo.selenium.testagent.annotation.SubSystem;
