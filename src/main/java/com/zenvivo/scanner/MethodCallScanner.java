/*
 * Builds a JSON report, one object per Java source file, that links each method call site to the
 * source declaration it resolves to. The constructor sets up a parser whose symbol resolver
 * combines JDK reflection, every readable jar under the Maven repository and the project source
 * tree. processJavaFiles picks the files, either from a diff list or by walking the source
 * directory. processJavaFile then parses each file, gathers its call expressions with a recursive
 * tree walk and records caller and callee positions. Calls that resolve into jar or JDK code, or
 * that fail to resolve, are left out.
 */
package com.zenvivo.scanner;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseStart;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Range;
import com.github.javaparser.StreamProvider;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserMethodDeclaration;
import com.github.javaparser.symbolsolver.model.resolution.TypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JarTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodCallScanner {
    private String rootDirectory;
    private String sourceDirectory;
    /**
     * Parent of the ".m2" directory, not the repository itself: "/home/dev" is searched as
     * "/home/dev/.m2/repository".
     */
    private String mavenDirectory;
    private JavaParser javaParser;
    private static final Logger logger = LoggerFactory.getLogger(MethodCallScanner.class.getName());

    /**
     * The fields must be assigned before the parser is built, because getTypeSolver reads all
     * three; the whole jar repository is scanned here, once per scanner.
     */
    MethodCallScanner(String rootDirectory, String sourceDirectory, String mavenDirectory) {
        this.rootDirectory = rootDirectory;
        this.sourceDirectory = sourceDirectory;
        this.mavenDirectory = mavenDirectory;
        javaParser = new JavaParser(
                new ParserConfiguration()
                        .setSymbolResolver(new JavaSymbolSolver(getTypeSolver()))
        );
    }

    /**
     * Analyses the method calls of the given changed Java files, or of every
     * Java file in the source directory when no changed files are given.
     *
     * @param diffFiles changed file paths relative to the root directory, or null
     * @throws IOException when a Java file cannot be read
     */
    public JSONArray processJavaFiles(List<String> diffFiles) throws IOException {
        JSONArray methodCalls = new JSONArray();
        if (diffFiles != null) {
            for (String diffFile : diffFiles) {
                if (diffFile.endsWith(".java") && diffFile.contains(sourceDirectory)) {
                    // The path is joined by plain concatenation, so the root must end with a
                    // separator or the diff path start with one. Non-Java entries, and Java files
                    // outside the source directory such as test sources, get no JSON object at all.
                    JSONObject methodCall = processJavaFile(new File(rootDirectory + diffFile));
                    methodCalls.put(methodCall);
                }
            }
        } else {
            // With no diff list every file is scanned, in the name-sorted order explore produces,
            // so the array order is stable between runs.
            List<File> javaFiles = findJavaFiles(new File(rootDirectory + sourceDirectory));
            for (File javaFile : javaFiles) {
                JSONObject methodCall = processJavaFile(javaFile);
                methodCalls.put(methodCall);
            }
        }
        return methodCalls;
    }

    /**
     * Solvers are added reflection first, then jars, then project source; project classes can only
     * be resolved through the last one.
     */
    private TypeSolver getTypeSolver() {
        // Configure JavaParser to use type resolution
        CombinedTypeSolver combinedTypeSolver = new CombinedTypeSolver();
        combinedTypeSolver.add(new ReflectionTypeSolver());
        addJarTypeSolver(new File(mavenDirectory + "/.m2/repository"), combinedTypeSolver);
        combinedTypeSolver.add(new JavaParserTypeSolver(new File(rootDirectory + sourceDirectory)));
        return combinedTypeSolver;
    }

    private void addJarTypeSolver(File file, CombinedTypeSolver combinedTypeSolver) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                addJarTypeSolver(child, combinedTypeSolver);
            }
        } else {
            String filePath = file.getPath();
            // Jars whose path contains "hue-auto-tests" are never added, so types found only there
            // stay unresolved.
            if (filePath.endsWith(".jar") && !filePath.contains("hue-auto-tests")) {
                // A jar that cannot be read, such as one a broken download left behind, is
                // skipped so that the other type sources still serve.
                try {
                    combinedTypeSolver.add(new JarTypeSolver(filePath));
                } catch (IOException e) {
                    logger.error("Jar file cannot be read, skipped: {}", filePath);
                }
            }
        }
    }

    private List<File> findJavaFiles(File dir) {
        List<File> files = new LinkedList<File>();
        explore(0, "", dir, files);
        return files;
    }

    /**
     * Depth-first walk; directories recurse and are never added themselves, and only regular files
     * ending in ".java" are collected.
     */
    private void explore(int level, String path, File file, List<File> files) {
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            // Visit entries in name order so the output is stable
            Arrays.sort(subFiles, Comparator.comparing(File::getName));
            for (File child : subFiles) {
                explore(level + 1, path + "/" + child.getName(), child, files);
            }
        } else {
            if (file.getPath().endsWith(".java"))
                files.add(file);
        }
    }

    private JSONObject getCaller(MethodCallExpr it) {
        JSONObject caller = new JSONObject();
        caller.put("funcName", it.getNameAsString());
        // The name's range is used rather than the whole call's, so in "a.b().c()" the position of
        // call c points at "c", not at "a"; -1 marks a node without a range.
        Range range = it.getName().getRange().orElse(null);
        caller.put("line", range == null ? -1 : range.begin.line);
        caller.put("column", range == null ? -1 : range.begin.column);
        return caller;
    }

    private JSONObject getCallee(ResolvedMethodDeclaration resolvedMethodDecl) {
        // Only reached after the instanceof check in processJavaFile; "start" and "end" are the
        // first and last lines of the whole declaration, or -1 when it has no range.
        JavaParserMethodDeclaration javaParserMethodDecl = (JavaParserMethodDeclaration) resolvedMethodDecl;
        MethodDeclaration methodDecl = javaParserMethodDecl.getWrappedNode();
        Range range = methodDecl.getRange().orElse(null);
        String calleeClass = resolvedMethodDecl.getPackageName() + "." + resolvedMethodDecl.getClassName();
        JSONObject callee = new JSONObject();
        callee.put("class", calleeClass);
        callee.put("start", range == null ? -1 : range.begin.line);
        callee.put("end", range == null ? -1 : range.end.line);
        return callee;
    }

    private JSONObject processJavaFile(File file) throws IOException {
        JSONObject methodCallClass = new JSONObject();
        // The class name is the text after the source directory, cut at the first '.':
        // "/repo/src/main/java/com/x/Foo.java" with "src/main/java/" gives "com/x/Foo.java", then
        // "com.x.Foo".
        String path = file.getAbsolutePath().split(sourceDirectory)[1];
        methodCallClass.put("class", path.substring(0, path.indexOf('.')).replace('/', '.'));
        JSONArray calls = new JSONArray();
        StreamProvider streamProvider = new StreamProvider(new FileReader(file));
        // When no tree is produced the returned object holds only "class" and no "calls" key.
        Optional<CompilationUnit> compilationUnit = javaParser.parse(ParseStart.COMPILATION_UNIT, streamProvider).getResult();
        if (compilationUnit.isPresent()) {
            // Calls are visited in pre-order, so an outer call comes before the calls nested in
            // its arguments.
            descendantsOfType(MethodCallExpr.class, compilationUnit.get()).forEach(it -> {
                JSONObject call = new JSONObject();
                // The record is added only after the callee succeeds, so a resolution failure
                // drops the whole call and only its message is logged at debug level.
                try {
                    call.put("caller", getCaller(it));
                    ResolvedMethodDeclaration resolvedMethodDecl = it.resolve();
                    // Declarations found through jars or reflection are other classes, so only
                    // calls into parsed project source are reported.
                    if (resolvedMethodDecl instanceof JavaParserMethodDeclaration) {
                        call.put("callee", getCallee(resolvedMethodDecl));
                        calls.put(call);
                    }
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                }
            });
            methodCallClass.put("calls", calls);
        }
        return methodCallClass;
    }

    private <T> List<T> descendantsOfType(Class<T> type, Node node) {
        LinkedList<T> descendants = new LinkedList<>();
        exploreNode(type, node, descendants);
        return descendants;
    }

    private <T> void exploreNode(Class<T> type, Node node, LinkedList<T> descendants) {
        if (type.isInstance(node)) {
            descendants.add(type.cast(node));
        }
        for (Node child : node.getChildNodes()) {
            exploreNode(type, child, descendants);
        }
    }
}
