package com.zenvivo.scanner;

import com.google.common.reflect.ClassPath;
import com.zenvivo.selenium.testagent.annotation.License;
import com.zenvivo.selenium.testagent.annotation.Module;
import com.zenvivo.selenium.testagent.annotation.SubSystem;
import com.zenvivo.selenium.testagent.annotation.TestCase;
import com.zenvivo.selenium.testagent.base.TaasBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.SubTypesScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;

import static org.reflections.ReflectionUtils.withAnnotation;
import static org.reflections.ReflectionUtils.withModifier;

@Mojo(name = "scan", defaultPhase = LifecyclePhase.PROCESS_CLASSES, requiresDependencyResolution = ResolutionScope.COMPILE)
public class TestScriptScannerMojo extends AbstractMojo {
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    protected MavenProject project;
    private ClassLoader classLoader;
    private static String[] testPatterns = {"*Test", "*Tests", "*TestCase", "*Tests"};
    private Set<Class<? extends TaasBase>> testClasses;
    private MethodProcessor methodProcessor;
    private static final Logger logger = LoggerFactory.getLogger(TestScriptScannerMojo.class.getName());

    public void execute() throws MojoFailureException {
        // json tree structure
        JSONObject testCaseTree = new JSONObject();
        // testCaseId locator mappings
        JSONArray testCaseIdLocatorMappings = new JSONArray();

        // Retrieve changed files
        final String strDiffFiles = System.getProperty("diffFiles");
        final List<String> diffFiles = diffFilesStringToList(strDiffFiles);
        // An empty list means no diff filter was given, so every TaasBase subtype is scanned.
        if (diffFiles.isEmpty()) {
            logger.info("Diff files not specified, scan all files.");
        } else {
            logger.info("Diff files: {}", diffFiles);
        }

        // create class loader
        createClassLoader();

        // load classes
        loadTestClasses(diffFiles);

        // retrieve system properties
        String outputDirectory = System.getProperty("outputDirectory", System.getProperty("user.dir")) + "/";
        // The branch sets the output file name prefix and, when it is "develop", also enables test
        // case id mappings.
        final String currentBranch = System.getProperty("git.branch", "develop");
        final String mavenDirectory = System.getProperty("mavenDirectory", System.getProperty("user.home"));

        // populate
        try {
            populate(testCaseTree, testCaseIdLocatorMappings, currentBranch);
        } catch (Exception e) {
            throw new MojoFailureException(e.getMessage());
        }

        // write to external files
        try {
            writeToTestCasesFiles(outputDirectory, currentBranch, testCaseTree, testCaseIdLocatorMappings);
        } catch (IOException e) {
            throw new MojoFailureException(e.getMessage());
        }

        // Retrieve method calls for diff files.
        MethodCallScanner methodCallScanner = new MethodCallScanner(
                outputDirectory,
                "src/main/java/",
                mavenDirectory);
        JSONArray methodCalls;
        try {
            // Without a diff list, null makes the scanner analyse every Java file under
            // src/main/java. Otherwise the full diff list is passed, including non-Java files
            // that loadTestClasses skipped.
            methodCalls = methodCallScanner.processJavaFiles(diffFiles.isEmpty() ? null : diffFiles);
        } catch (IOException e) {
            throw new MojoFailureException(e.getMessage());
        }

        // Write json to file
        try (FileWriter fileWriter = new FileWriter(new File(outputDirectory, currentBranch + "_methodcalls.json"))) {
            fileWriter.write(methodCalls.toString());
            fileWriter.flush();
        } catch (IOException e) {
            throw new MojoFailureException(e.getMessage());
        }
    }

    /**
     * Create a class loader using project compile class path.
     * @throws MojoFailureException Exception when initializing class loader.
     */
    private void createClassLoader() throws MojoFailureException {
        List<URL> pathUrls = new ArrayList<>();
        try {
            for (String mavenCompilePath : project.getCompileClasspathElements()) {
                pathUrls.add(new File(mavenCompilePath).toURI().toURL());
            }
        } catch (Exception e) {
            throw new MojoFailureException(e.getMessage());
        }
        final URL[] urlsForClassLoader = pathUrls.toArray(new URL[pathUrls.size()]);
        getLog().debug("urls for URLClassLoader: " + Arrays.asList(urlsForClassLoader));
        // The plugin's own loader is the parent, so TaasBase, Test and the package annotations
        // resolve to the same Class objects the plugin uses. Without this, isAssignableFrom and
        // getAnnotation would never match the project's classes.
        classLoader = new URLClassLoader(urlsForClassLoader,
                TestScriptScannerMojo.class.getClassLoader());
    }

    /**
     * Load class objects either from diff file names or using reflection via the class loader.
     * @param diffFiles List of diff files string.
     */
    private void loadTestClasses(List<String> diffFiles) {
        // setTestCaseLineNumber needs methodProcessor, so it must be created before populate runs.
        methodProcessor = new MethodProcessor(project);
        if (!diffFiles.isEmpty()) {
            testClasses = new HashSet<>();
            for (String diffFile: diffFiles) {
                // Java files outside "/main/java/", such as test sources, hold no test scripts.
                if (!diffFile.endsWith(".java") || !diffFile.contains("/main/java/")) {
                    continue;
                }
                try {
                    // The class name is the path between "/main/java/" and ".java", with slashes
                    // turned into dots. For example, "src/main/java/a/b/FooTest.java" gives
                    // "a.b.FooTest".
                    String className = diffFile.split("/main/java/")[1]
                            .split("\\.java")[0].replace('/', '.');
                    // Passing false means the class is located but its static initializers are not
                    // run while scanning.
                    Class<?> diffClass =  Class.forName(className, false, classLoader);
                    if (TaasBase.class.isAssignableFrom(diffClass)) {
                        testClasses.add((Class<? extends TaasBase>) diffClass);
                    }
                } catch (ClassNotFoundException e) {
                    logger.error("Class cannot be located by the specified class loader", e);
                }
            }
        } else {
            Reflections reflections = new Reflections(classLoader, new SubTypesScanner(),
                    new MethodAnnotationsScanner(), new ResourcesScanner());
            // Without a diff list, all TaasBase subtypes visible through the project class loader
            // are collected.
            testClasses = reflections.getSubTypesOf(TaasBase.class);
        }
    }

    /**
     * Convert diff files string to list, skipping deleted files.
     * @param strDiffFiles Diff files string.
     * @return List of diff files.
     */
    private List<String> diffFilesStringToList(String strDiffFiles) {
        if (strDiffFiles == null || strDiffFiles.equals("")) {
            return Collections.emptyList();
        }
        List<String> diffFiles = new ArrayList<>(Arrays.asList(strDiffFiles.split(",")));
        // Each entry must start with a two-character status prefix such as "D:". Deleted entries
        // are dropped, and the first two characters of every other entry are cut off. For example,
        // "M:src/main/java/a/b/FooTest.java" becomes "src/main/java/a/b/FooTest.java". An entry
        // shorter than two characters makes substring throw.
        return diffFiles.stream()
                .filter(diffFile -> !diffFile.startsWith("D:"))
                .map(diffFile -> diffFile.substring(2))
                .collect(Collectors.toList());
    }

    /**
     * Write test case tree to json and testcase-locator mappings to json.
     * @param outputDirectory Output dir.
     * @param currentBranch Current working branch.
     * @param testCaseTree Test case tree object.
     * @param testCaseIdLocatorMappings Test case to locator mapping object.
     * @throws IOException
     */
    private void writeToTestCasesFiles(String outputDirectory, String currentBranch, JSONObject testCaseTree,
                                       JSONArray testCaseIdLocatorMappings) throws IOException {
        // write to external json files
        File testCasesFile = new File(outputDirectory, currentBranch + "_testcases.json");
        // A branch such as "feature/login" names a subdirectory, which the method-call file later
        // shares.
        testCasesFile.getParentFile().mkdirs();
        try (FileWriter fileWriter = new FileWriter(testCasesFile)) {
            fileWriter.write(testCaseTree.toString());
            fileWriter.flush();
        }
        // The mappings file has a fixed name and is only written for develop. FileWriter replaces
        // any earlier content.
        if (currentBranch.equals("develop")) {
            // write testcase id locator mappings to json files
            try (FileWriter fileWriter = new FileWriter(new File(outputDirectory, "develop_duckymappings.json"))) {
                fileWriter.write(testCaseIdLocatorMappings.toString());
                fileWriter.flush();
            }
        }
    }

    /**
     * Populate test case json objects.
     * @param testCaseTree Test case tree object.
     * @param testCaseIdLocatorMappings Test case to locator mapping object.
     * @param currentBranch Current working branch.
     * @throws NotFoundException
     * @throws IOException
     */
    private void populate(JSONObject testCaseTree, JSONArray testCaseIdLocatorMappings,
                          String currentBranch) throws NotFoundException, IOException {
        // initiate json objects
        Map<String, JSONObject> licenseMap = new HashMap<>();
        Map<String, JSONObject> subSystemMap = new HashMap<>();
        Map<String, JSONObject> moduleMap = new HashMap<>();
        // process test classes
        for (Class<? extends TaasBase> testClass : testClasses) {
            // In diff mode a changed TaasBase.java still passes isAssignableFrom, so the base
            // class itself is skipped here.
            if (testClass == TaasBase.class) {
                continue;
            }
            // process class package and test methods
            Package testClassPackage = testClass.getPackage();
            String testClassPackageName = testClassPackage.getName();
            String[] testClassPackageNames = testClassPackageName.split("\\.");
            // The first package segment is the license and the second is the subsystem. For
            // example, "a.b.ui" gives license "a" and subsystem "b". Classes in single-segment or
            // default packages are left out of the tree.
            if (testClassPackageNames.length < 2) {
                continue;
            }
            final String license = testClassPackageNames[0];
            final String subSystem = testClassPackageNames[1];
            Set<Method> testMethods = getTestMethods(testClass);
            final int testMethodsNumber = testMethods.size();

            // get package annotations
            testClassPackage = getPackage(testClassPackage, license, subSystem);

            // process license
            processLicense(licenseMap, testClassPackage, license, testMethodsNumber);
            // process subSystem
            processSubSystem(subSystemMap, testClassPackage, license, subSystem, testMethodsNumber);

            // process module annotation
            Module moduleAnnotation = testClass.getAnnotation(Module.class);

            processModuleAnnotation(moduleAnnotation, moduleMap, subSystemMap,
                    license, subSystem, testClass, testMethods, testCaseIdLocatorMappings, currentBranch);
        }
        populateRootJSONObject(testCaseTree, licenseMap, subSystemMap, moduleMap);
    }

    /**
     * Get package info of test classes.
     * @param testClassPackage Test class package.
     * @param license License/Organization corresponding to the package.
     * @param subSystem Subsystem/Project corresponding to the package.
     * @return Package Package info annotations.
     * @throws IOException
     */
    private Package getPackage(Package testClassPackage, String license, String subSystem) throws IOException {
        // get package-info.java in classPath
        ClassPath classPath = ClassPath.from(classLoader);
        Optional<ClassPath.ClassInfo> classInfo = classPath
                .getTopLevelClassesRecursive(license + "." + subSystem).stream()
                .filter(c -> c.getSimpleName().equals("package-info"))
                // The package-info of license.subsystem itself comes before those of its subpackages.
                .min(Comparator.comparingInt(c -> c.getPackageName().length()));
        if (classInfo.isPresent()) {
            testClassPackage = classInfo.get().load().getPackage();
        } else {
            logger.error("Missing package-info.java in {}.{}", license, subSystem);
        }
        return testClassPackage;
    }

    /**
     * Populate json with module annotation.
     * @param moduleAnnotation Module annotation object.
     * @param moduleMap Module json object.
     * @param subSystemMap Subsystem json object.
     * @param license License/Organization corresponding to the package.
     * @param subSystem Subsystem/Project corresponding to the package.
     * @param testClass Test case class object.
     * @param testMethods Test case method objects.
     * @param testCaseIdLocatorMappings Test case to locator mapping object.
     * @param currentBranch Current working branch.
     * @throws NotFoundException
     */
    private void processModuleAnnotation(Module moduleAnnotation,
            Map<String, JSONObject> moduleMap, Map<String, JSONObject> subSystemMap,
            String license, String subSystem, Class<? extends TaasBase> testClass,
            Set<Method> testMethods, JSONArray testCaseIdLocatorMappings,
            String currentBranch) throws NotFoundException {
        // An empty module name is handled like a missing @Module: the test cases go directly into
        // the subsystem's "testcases" array.
        if (moduleAnnotation == null || moduleAnnotation.name().isEmpty()) {
            JSONObject subSystemJSONObject = subSystemMap.get(license + "." + subSystem);
            JSONArray testCaseJSONArray;
            try {
                // JSONObject.get throws JSONException for a missing key, so the array is created
                // on first use.
                testCaseJSONArray = (JSONArray) subSystemJSONObject.get("testcases");
            } catch (JSONException e) {
                testCaseJSONArray = new JSONArray();
                subSystemJSONObject.put("testcases", testCaseJSONArray);
            }
            processTestCase(testClass, testMethods, testCaseJSONArray, testCaseIdLocatorMappings, currentBranch);
        } else {
            String moduleName = moduleAnnotation.name();
            // This creates the module entry if needed, so the lookup below always finds a
            // "testcases" array.
            processModule(moduleMap, testClass, license, subSystem, testMethods, moduleName);
            processTestCase(testClass, testMethods,
                    (JSONArray) moduleMap.get(license + "." + subSystem + "." + moduleName).get("testcases"),
                    testCaseIdLocatorMappings, currentBranch);
        }
    }

    /**
     * Populate the root json tree object.
     * @param testCaseTree Test case tree object.
     * @param licenseMap License json object.
     * @param subSystemMap Subsystem json object.
     * @param moduleMap Module json object.
     */
    private void populateRootJSONObject(JSONObject testCaseTree, Map<String, JSONObject> licenseMap,
                                        Map<String, JSONObject> subSystemMap, Map<String, JSONObject> moduleMap) {
        // iterate and populate json objects
        for (Map.Entry<String, JSONObject> license : licenseMap.entrySet()) {
            for (Map.Entry<String, JSONObject> subSystem : subSystemMap.entrySet()) {
                for (Map.Entry<String, JSONObject> module : moduleMap.entrySet()) {
                    if (checkRelation(module.getKey(), subSystem.getKey())) {
                        // The split argument is a regex, and the dots in the key match any
                        // character. For module key "a.b.m" under subsystem "a.b", splitting on
                        // "a.b." gives ["", "m"], so the module is stored under "m". This loop
                        // runs again for every license, but put replaces the same key with the
                        // same object each time.
                        subSystem.getValue().put(module.getKey().split(subSystem.getKey() + ".")[1], module.getValue());
                    }
                }
                if (checkRelation(subSystem.getKey(), license.getKey())) {
                    // The subsystem object is stored under the last segment of its key, so "a.b"
                    // goes into license "a" as "b".
                    license.getValue().put(subSystem.getKey().substring(subSystem.getKey().lastIndexOf('.') + 1), subSystem.getValue());
                }
            }
            testCaseTree.put(license.getKey(), license.getValue());
        }
    }

    /**
     * Test if a child belongs to its parent in the json tree.
     * @param child Key string of child.
     * @param parent Key string of parent.
     * @return True or false.
     */
    private boolean checkRelation(String child, String parent) {
        if (child == null || parent == null || !child.contains(".")) {
            return false;
        }
        // The trailing dot stops sibling prefixes from matching. "a.bc" is not a child of "a.b",
        // but "a.b.c" is.
        return child.startsWith(parent + ".");
    }

    /**
     * Populate json with test case.
     * @param testClass Test case class object.
     * @param testMethods Test case method objects.
     * @param testCaseJSONArray Test case json array.
     * @param testCaseIdLocatorMappings Test case to locator mapping object.
     * @param currentBranch Current working branch.
     * @throws NotFoundException
     */
    private void processTestCase(Class<? extends TaasBase> testClass, Set<Method> testMethods,
                                 JSONArray testCaseJSONArray, JSONArray testCaseIdLocatorMappings,
                                 String currentBranch) throws NotFoundException {
        for (Method method : testMethods) {
            JSONObject testCaseJSONObject = new JSONObject();
            testCaseJSONObject.put("name", method.getName());
            testCaseJSONObject.put("locator", testClass.getName() + "#" + method.getName());
            setTestCasePlatform(testCaseJSONObject, testClass);
            setTestCaseLineNumber(testCaseJSONObject, method);
            Test testCaseTestAnnotation = method.getAnnotation(Test.class);
            Test classLevelTestAnnotation = testClass.getAnnotation(Test.class);
            setTestCaseAnnotation(testCaseJSONObject, testCaseTestAnnotation, method,
                    testMethods, testCaseIdLocatorMappings, currentBranch);
            // This runs after setTestCaseAnnotation and only ever adds "disabled". A class-level
            // @Test with enabled=false therefore disables every method, whatever the method's own
            // annotation says.
            setClassLevelTestAnnotation(testCaseJSONObject, classLevelTestAnnotation);
            testCaseJSONArray.put(testCaseJSONObject);
        }
    }

    /**
     * Check test case annotation status.
     * @param testCaseJSONObject Test case json object.
     * @param classLevelTestAnnotation Class level test annotation.
     */
    private void setClassLevelTestAnnotation(JSONObject testCaseJSONObject, Test classLevelTestAnnotation) {
        if (classLevelTestAnnotation != null) {
            if (!classLevelTestAnnotation.enabled()) {
                testCaseJSONObject.put("disabled", true);
            }
        }
    }

    /**
     * Set test case annotation.
     * @param testCaseJSONObject Test case json object.
     * @param testCaseTestAnnotation test case test annotation object.
     * @param method Test case method object.
     * @param testMethods Test case method objects.
     * @param testCaseIdLocatorMappings Test case to locator mapping object.
     * @param currentBranch Current working branch.
     */
    private void setTestCaseAnnotation(JSONObject testCaseJSONObject, Test testCaseTestAnnotation,
                                       Method method, Set<Method> testMethods,
                                       JSONArray testCaseIdLocatorMappings,
                                       String currentBranch) {
        // Methods picked up only through a class-level @Test have no method-level annotation. They
        // get no testcaseId, description or dependency suffix.
        if (testCaseTestAnnotation != null) {
            TestCase testCaseAnnotation = method.getAnnotation(TestCase.class);
            // Id mappings are only collected on the develop branch, so on other branches the
            // mappings array stays empty.
            if (currentBranch.equals("develop") && testCaseAnnotation != null) {
                testCaseJSONObject.put("testcaseId", testCaseAnnotation.id());
                JSONObject mappingJSONObject = new JSONObject();
                mappingJSONObject.put("testscriptLocator", testCaseJSONObject.get("locator"));
                mappingJSONObject.put("testcaseId", testCaseAnnotation.id());
                testCaseIdLocatorMappings.put(mappingJSONObject);
            }
            if (!testCaseTestAnnotation.enabled()) {
                testCaseJSONObject.put("disabled", true);
            }
            if (!testCaseTestAnnotation.description().isEmpty()) {
                // A non-empty description replaces the method name as the display name. The
                // locator still uses the method name.
                testCaseJSONObject.put("name", testCaseTestAnnotation.description());
            }
            String[] dependentMethods = dependentMethodsBFS(method, testMethods);
            if (dependentMethods.length > 0) {
                // Dependencies are appended with "+". If c depends on b and b depends on a, the
                // locator becomes "a.b.FooTest#c+b+a".
                testCaseJSONObject.put("locator", testCaseJSONObject.get("locator")
                        + "+" + String.join("+", dependentMethods));
            }
        }
    }

    /**
     * Tag test case as browser test.
     * @param testCaseJSONObject Test case json object.
     * @param testClass Test case class object.
     */
    private void setTestCasePlatform(JSONObject testCaseJSONObject, Class<? extends TaasBase> testClass) {
        // testClass is typed as a TaasBase subtype, so every class that reaches this point is
        // tagged "browser".
        if (TaasBase.class.isAssignableFrom(testClass)) {
            testCaseJSONObject.put("type", "browser");
        }
    }

    /**
     * Compute the start line and end line of test case.
     * @param testCaseJSONObject Test case json object.
     * @param method Test case method object.
     * @throws NotFoundException
     */
    private void setTestCaseLineNumber(JSONObject testCaseJSONObject, Method method) throws NotFoundException {
        MethodProcessor.LinePair lineNumbers = methodProcessor.getLineNumbers(method, method.getParameterTypes());
        testCaseJSONObject.put("start_line", lineNumbers.getStartLine());
        testCaseJSONObject.put("end_line", lineNumbers.getEndLine());
    }

    /**
     * BFS to find all dependent methods of the current test case.
     * @param method Test case method object.
     * @param testMethods Test case method objects.
     * @return Array of string names of dependent methods.
     */
    private String[] dependentMethodsBFS(Method method, Set<Method> testMethods) {
        // The LinkedHashSet keeps names in the order they are first found, breadth-first, and
        // stores each name once.
        Set<String> dependentMethodNames = new LinkedHashSet<>();
        Queue<Method> queue = new LinkedList<>();
        queue.add(method);
        while (!queue.isEmpty()) {
            Method currentMethod = queue.poll();
            // A dependency picked up only through a class-level @Test has no annotation of its
            // own, and so no dependencies of its own.
            Test currentTestAnnotation = currentMethod.getAnnotation(Test.class);
            List<String> currentDependentMethodNames = currentTestAnnotation == null ? Collections.emptyList()
                    : Arrays.asList(currentTestAnnotation.dependsOnMethods());
            if (!currentDependentMethodNames.isEmpty()) {
                List<Method> currentDependentMethods = testMethods.stream().filter(methodCandidate ->
                        currentDependentMethodNames.contains(methodCandidate.getName())
                                && !dependentMethodNames.contains(methodCandidate.getName())).collect(Collectors.toList());
                // Names come from the annotation, not from matched methods, so a dependency with
                // no method in testMethods is still listed but not followed further. Every
                // overload with a matching name is queued, once, so a cycle ends the search.
                dependentMethodNames.addAll(currentDependentMethodNames);
                queue.addAll(currentDependentMethods);
            }
        }
        return dependentMethodNames.toArray(new String[dependentMethodNames.size()]);
    }

    /**
     * Populate json with module.
     * @param moduleMap Module json object.
     * @param testClass Test case class object.
     * @param license License/Organization corresponding to the package.
     * @param subSystem Subsystem/Project corresponding to the package.
     * @param testMethods Test case method objects.
     * @param moduleName Module name.
     */
    private void processModule(Map<String, JSONObject> moduleMap,
            Class<? extends TaasBase> testClass, String license, String subSystem,
            Set<Method> testMethods, String moduleName) {
        if (!moduleMap.containsKey(license + "." + subSystem + "." + moduleName)) {
            JSONObject moduleJSONObject = new JSONObject();
            moduleMap.put(license + "." + subSystem + "." + moduleName, moduleJSONObject);
            moduleJSONObject.put("testcases", new JSONArray());
            JSONObject moduleMetadataJSONObject = new JSONObject();
            moduleJSONObject.put("taas_metadata", moduleMetadataJSONObject);
            moduleMetadataJSONObject.put("name", moduleName);
            moduleMetadataJSONObject.put("locator", new JSONArray());
            // The count is stored as a Long because the update below casts with (long). Storing an
            // Integer here would make that cast throw ClassCastException.
            moduleMetadataJSONObject.put("testcases_count", 0L);
        }
        JSONObject moduleMetadataJSONObject = (JSONObject) moduleMap.get(license + "."
                + subSystem + "." + moduleName).get("taas_metadata");
        // Each class adds its whole method count, and its name is added to the module's locator
        // list.
        moduleMetadataJSONObject.put("testcases_count",
                (long) moduleMetadataJSONObject.get("testcases_count") + testMethods.size());
        JSONArray moduleMetadataLocator = (JSONArray) moduleMetadataJSONObject.get("locator");
        moduleMetadataLocator.put(testClass.getName());
    }

    /**
     * Populate json with subsystem.
     * @param subSystemMap Subsystem json object.
     * @param testClassPackage Package object with annotations.
     * @param license License/Organization corresponding to the package.
     * @param subSystem Subsystem/Project corresponding to the package.
     * @param testMethodsNumber Number of test cases.
     */
    private void processSubSystem(Map<String, JSONObject> subSystemMap, Package testClassPackage,
                                  String license, String subSystem, int testMethodsNumber) {
        if (!subSystemMap.containsKey(license + "." + subSystem)) {
            JSONObject subSystemJSONObject = new JSONObject();
            subSystemMap.put(license + "." + subSystem, subSystemJSONObject);
            JSONObject subSystemMetadataJSONObject = new JSONObject();
            subSystemJSONObject.put("taas_metadata", subSystemMetadataJSONObject);
            SubSystem subSystemAnnotation = null;
            if (testClassPackage != null) {
                subSystemAnnotation = testClassPackage.getAnnotation(SubSystem.class);
            }
            // The display name comes from @SubSystem on the chosen package. Without it, the
            // package segment is used.
            subSystemMetadataJSONObject.put("name", subSystemAnnotation == null ? subSystem : subSystemAnnotation.name());
            subSystemMetadataJSONObject.put("locator", constructLocator(license + "." + subSystem + ".**."));
            subSystemMetadataJSONObject.put("testcases_count", 0L);
        }
        JSONObject subSystemMetadataJSONObject = (JSONObject) subSystemMap.get(license + "." + subSystem).get("taas_metadata");
        subSystemMetadataJSONObject.put("testcases_count",
                (long) subSystemMetadataJSONObject.get("testcases_count") + testMethodsNumber);
    }

    /**
     * Populate json with license.
     * @param licenseMap License json object.
     * @param testClassPackage Package object with annotations.
     * @param license License/Organization corresponding to the package.
     * @param testMethodsNumber Number of test cases.
     */
    private void processLicense(Map<String, JSONObject> licenseMap, Package testClassPackage, String license, int testMethodsNumber) {
        if (!licenseMap.containsKey(license)) {
            JSONObject licenseJSONObject = new JSONObject();
            licenseMap.put(license, licenseJSONObject);
            JSONObject licenseMetadataJSONObject = new JSONObject();
            licenseJSONObject.put("taas_metadata", licenseMetadataJSONObject);
            License licenseAnnotation = null;
            if (testClassPackage != null) {
                licenseAnnotation = testClassPackage.getAnnotation(License.class);
            }
            // Because only the first class of a license creates the entry, that class's package
            // alone decides the @License name.
            licenseMetadataJSONObject.put("name", licenseAnnotation == null ? license : licenseAnnotation.name());
            licenseMetadataJSONObject.put("locator", constructLocator(license + ".**."));
            licenseMetadataJSONObject.put("testcases_count", 0L);
        }
        JSONObject licenseMetadataJSONObject = (JSONObject) licenseMap.get(license).get("taas_metadata");
        licenseMetadataJSONObject.put("testcases_count",
                (long) licenseMetadataJSONObject.get("testcases_count") + testMethodsNumber);
    }

    /**
     * Get test methods from test class object.
     * @param testClass Test case class object.
     * @return Set of test method objects.
     */
    private <T> Set<Method> getTestMethods(Class<T> testClass) {
        Set<Method> result = new HashSet<>();
        // A @Test method is collected only if it carries the public, protected or private
        // modifier, so package-private @Test methods are not included. The HashSet removes
        // duplicates from the overlapping queries.
        result.addAll(ReflectionUtils.getMethods(testClass, withAnnotation(Test.class), withModifier(Modifier.PUBLIC)));
        result.addAll(ReflectionUtils.getMethods(testClass, withAnnotation(Test.class), withModifier(Modifier.PROTECTED)));
        result.addAll(ReflectionUtils.getMethods(testClass, withAnnotation(Test.class), withModifier(Modifier.PRIVATE)));
        if (testClass.getAnnotation(Test.class) != null) {
            // A class-level @Test turns every public method into a test case.
            result.addAll(ReflectionUtils.getMethods(testClass, withModifier(Modifier.PUBLIC)));
        }
        return result;
    }

    /**
     * Construct locator object.
     * @param prefix Prefix string of locator.
     * @return Locator array.
     */
    private JSONArray constructLocator(String prefix) {
        JSONArray locatorArray = new JSONArray();
        for (String testPattern: testPatterns) {
            // The locator list follows the order of testPatterns. For prefix "a.b.**." the first
            // entry is "a.b.**.*Test". Because "*Tests" appears twice in testPatterns, it also
            // appears twice here.
            locatorArray.put(prefix + testPattern);
        }
        return locatorArray;
    }
}
