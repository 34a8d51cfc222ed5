/*
 * Maps a reflected method back to source line numbers by reading the line-number table of its
 * compiled class through Javassist. The constructor loads the Maven project's compile classpath
 * into the default class pool. getLineNumbers looks up the declaring class and parameter types
 * there, finds the matching declared method and reads the lines of its first and last bytecode.
 * LinePair carries the two numbers back to the caller.
 */
package com.zenvivo.scanner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.MethodInfo;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MethodProcessor.class);
    private ClassPool classPool;

    public MethodProcessor(MavenProject project) {
        // The default pool is shared by the whole JVM, so each new processor appends its paths to
        // the same pool.
        classPool = ClassPool.getDefault();
        try {
            for (String mavenCompilePath : project.getCompileClasspathElements()) {
                // An element that cannot be opened is skipped; the later ones are still appended.
                try {
                    classPool.appendClassPath(mavenCompilePath);
                } catch (NotFoundException e) {
                    logger.error("Jar file not found using the path", e);
                }
            }
        } catch (DependencyResolutionRequiredException e) {
            logger.error("The artifact file is used, but has not been resolved", e);
        }
    }

    public LinePair getLineNumbers(Method method, Class[] methodArgsClass) throws NotFoundException {
        CtClass ctClass = classPool.get(method.getDeclaringClass().getName());
        // Parameter types keep their order so getDeclaredMethod picks the right overload; a type
        // missing from the pool is logged and left as null.
        CtClass[] methodArgsCtClass = Arrays.stream(methodArgsClass).map(methodArg -> {
            try {
                return classPool.get(methodArg.getName());
            } catch (NotFoundException e) {
                logger.error("Class not found, class={}", method.getDeclaringClass().getName(), e);
                return null;
            }
        }).collect(Collectors.toList()).toArray(new CtClass[methodArgsClass.length]);

        CtMethod ctMethod = ctClass.getDeclaredMethod(method.getName(), methodArgsCtClass);
        MethodInfo methodInfo = ctMethod.getMethodInfo();
        int start = methodInfo.getLineNumber(0) - 1;
        int codeLength = methodInfo.getCodeAttribute().getCodeLength();
        int end = methodInfo.getLineNumber(codeLength - 1);
        return new LinePair(start, end);
    }

    public static class LinePair {
        private int startLine;
        private int endLine;

        public LinePair(int startLine, int endLine) {
            this.startLine = startLine;
            this.endLine = endLine;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getEndLine() {
            return endLine;
        }
    }
}
