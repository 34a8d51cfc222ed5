/*
 * Reads the JSON the scan wrote into the invoker's copy of the example project and checks it
 * against the fixture sources. Test-case files form a tree keyed by package segments and module
 * names, whose nodes carry taas_metadata and, where tests sit, a testcases array. Method-call
 * files are arrays of per-class call lists. The two helpers flatten these into maps, and every
 * test needs the scan runs to have finished first.
 */
package com.zenvivo.scanner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Checks the JSON files that the invoker's runs of the scan goal leave in the example test-scripts
 * project (src/it/example): a full scan on develop, then a diff scan on another branch.
 */
public class ExampleProjectIT {
    /**
     * Relative to the working directory, so the tests must run from the project root after the
     * invoker has built the example there.
     */
    private static final File EXAMPLE_DIRECTORY = new File("target/it/example");

    private static String read(String fileName) throws IOException {
        // A name containing a slash, such as feature/login_testcases.json, resolves into a
        // subdirectory; a missing file throws instead of yielding empty content.
        return new String(Files.readAllBytes(new File(EXAMPLE_DIRECTORY, fileName).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Key the test cases of a module by their locator without the dependency suffix.
     * @param module Module json object.
     * @return Test case json objects.
     */
    private static Map<String, JSONObject> testCases(JSONObject module) {
        Map<String, JSONObject> testCases = new HashMap<>();
        for (Object testCase : module.getJSONArray("testcases")) {
            // Locators look like class#method+dep+dep, so keeping the part before the first plus
            // gives a stable key; a later case with the same key replaces an earlier one.
            testCases.put(((JSONObject) testCase).getString("locator").split("\\+")[0], (JSONObject) testCase);
        }
        return testCases;
    }

    /**
     * Key the method-call objects by their class.
     * @param fileName Method-call map file name.
     * @return Calls of each class.
     */
    private static Map<String, JSONArray> methodCalls(String fileName) throws IOException {
        Map<String, JSONArray> methodCalls = new HashMap<>();
        for (Object methodCall : new JSONArray(read(fileName))) {
            // A class that appears twice keeps only its last call list.
            methodCalls.put(((JSONObject) methodCall).getString("class"), ((JSONObject) methodCall).getJSONArray("calls"));
        }
        return methodCalls;
    }

    @Test
    public void fullScanWritesTheTestCaseTree() throws IOException {
        JSONObject license = new JSONObject(read("develop_testcases.json")).getJSONObject("acme");
        JSONObject portal = license.getJSONObject("portal");
        assertEquals("Acme Corp", license.getJSONObject("taas_metadata").getString("name"));
        // 8 is Smoke's 1 plus Login's 3 plus 4 for Cart, one per CartTest method, so addItem
        // counts even without its own @Test.
        assertEquals(8, license.getJSONObject("taas_metadata").getInt("testcases_count"));
        assertEquals("Customer Portal", portal.getJSONObject("taas_metadata").getString("name"));
        // Only SmokeTest sits directly under portal; module classes go to their own child nodes.
        assertEquals(Collections.singleton("acme.portal.SmokeTest#homePageLoads"), testCases(portal).keySet());
        JSONObject login = portal.getJSONObject("Login");
        assertEquals(3, login.getJSONObject("taas_metadata").getInt("testcases_count"));
        JSONObject signIn = testCases(login).get("acme.portal.login.LoginTest#signIn");
        assertEquals("User signs in", signIn.getString("name"));
        // Lines count within LoginTest.java, from the method's declaration line to its closing
        // brace, so the annotations above signIn are left out.
        assertEquals(Arrays.asList(14, 16), Arrays.asList(signIn.getInt("start_line"), signIn.getInt("end_line")));
        JSONObject signOut = testCases(login).get("acme.portal.login.LoginTest#signOut");
        // The chain is followed transitively: signOut depends on openDashboard, which depends on
        // signIn.
        assertEquals("acme.portal.login.LoginTest#signOut+openDashboard+signIn", signOut.getString("locator"));
        assertTrue(signOut.getBoolean("disabled"));
        // Enabled cases omit the key instead of storing false.
        assertFalse(testCases(login).get("acme.portal.login.LoginTest#openDashboard").has("disabled"));
    }

    @Test
    public void developScanMapsTestCaseIds() throws IOException {
        JSONObject login = new JSONObject(read("develop_testcases.json")).getJSONObject("acme")
                .getJSONObject("portal").getJSONObject("Login");
        assertEquals("TC-101", testCases(login).get("acme.portal.login.LoginTest#signIn").getString("testcaseId"));
        // org.json accepts the unquoted keys and values here; toList compares plain lists and
        // maps, so key order inside objects does not matter.
        assertEquals(new JSONArray("[{testscriptLocator: 'acme.portal.login.LoginTest#signIn', testcaseId: 'TC-101'}]").toList(),
                new JSONArray(read("develop_duckymappings.json")).toList());
    }

    @Test
    public void fullScanMapsMethodCalls() throws IOException {
        Map<String, JSONArray> methodCalls = methodCalls("develop_methodcalls.json");
        // Each of the five source files gets an entry, including package-info and the helper
        // itself.
        assertEquals(new HashSet<>(Arrays.asList("acme.portal.SmokeTest", "acme.portal.cart.CartTest",
                "acme.portal.helper.LoginHelper", "acme.portal.login.LoginTest", "acme.portal.package-info")),
                methodCalls.keySet());
        // Column 21 is where signIn starts after the eight-space indent and "LoginHelper." on
        // SmokeTest's call line; start and end span the callee method in LoginHelper.java.
        assertEquals(new JSONArray("[{caller: {funcName: signIn, line: 10, column: 21},"
                        + " callee: {class: acme.portal.helper.LoginHelper, start: 7, end: 9}}]").toList(),
                methodCalls.get("acme.portal.SmokeTest").toList());
    }

    @Test
    public void diffScanCoversTheChangedClassAlone() throws IOException {
        JSONObject portal = new JSONObject(read("feature/login_testcases.json")).getJSONObject("acme")
                .getJSONObject("portal");
        // The diff scan keeps just the Login branch of the tree; SmokeTest and Cart do not appear.
        assertEquals(new HashSet<>(Arrays.asList("taas_metadata", "Login")), portal.keySet());
        Map<String, JSONObject> login = testCases(portal.getJSONObject("Login"));
        assertEquals(3, login.size());
        // Unlike the develop scan, no case carries a testcaseId here, not even signIn.
        assertTrue(login.values().stream().noneMatch(testCase -> testCase.has("testcaseId")));
        Map<String, JSONArray> methodCalls = methodCalls("feature/login_methodcalls.json");
        assertEquals(Collections.singleton("acme.portal.login.LoginTest"), methodCalls.keySet());
        JSONArray calls = methodCalls.get("acme.portal.login.LoginTest");
        assertEquals(2, calls.length());
        // query takes a JSON Pointer and returns the raw Integer, matching the boxed values in the
        // expected list; 15 and 20 are the helper calls inside signIn and openDashboard.
        assertEquals(Arrays.asList(15, 20), Arrays.asList(calls.query("/0/caller/line"), calls.query("/1/caller/line")));
    }

    @Test
    public void dependenciesEndAtMethodsWithoutTestAndAtCycles() throws IOException {
        Map<String, JSONObject> cart = testCases(new JSONObject(read("develop_testcases.json")).getJSONObject("acme")
                .getJSONObject("portal").getJSONObject("Cart"));
        assertEquals("acme.portal.cart.CartTest#checkout+addItem",
                cart.get("acme.portal.cart.CartTest#checkout").getString("locator"));
        // In the cycle emptyCart to removeItem to emptyCart, the repeated method is appended once
        // and the walk stops.
        assertEquals("acme.portal.cart.CartTest#emptyCart+removeItem+emptyCart",
                cart.get("acme.portal.cart.CartTest#emptyCart").getString("locator"));
    }
}
