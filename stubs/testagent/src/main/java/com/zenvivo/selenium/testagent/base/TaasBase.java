// Stands in for the test agent library.
package com.zenvivo.selenium.testagent.base;

/**
 * Base class that test scripts extend.
 */
public class TaasBase {
}
