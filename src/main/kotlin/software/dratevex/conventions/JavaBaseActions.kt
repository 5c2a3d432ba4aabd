/*
 * Holds the Gradle actions that the Java base convention applies to its tasks and extensions. The
 * Test action finalizes each test run with the JaCoCo report, which must exist when it runs.
 * GeneratedClassExcluder turns the Java sources found under a directory into class-file patterns.
 * generatedClassExcluder then removes those files from a file tree such as the report's class
 * directories.
 */
package software.dratevex.conventions

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileTree
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.api.tasks.testing.Test
import org.gradle.jvm.tasks.Jar
import org.gradle.testing.jacoco.tasks.JacocoReportsContainer
import java.io.File

// Tests run on the JUnit Platform, and the coverage report follows them.
internal fun testTaskAction(project: Project) = Action<Test> {
    useJUnitPlatform()
    // named throws if no jacocoTestReport task is registered, so the jacoco plugin has to be
    // applied before any Test task is configured with this action.
    finalizedBy(project.tasks.named("jacocoTestReport"))
}

internal val jacocoReportsAction = Action<JacocoReportsContainer> {
    xml.required.set(true)
    html.required.set(true)
}

internal fun jarAction(project: Project) = Action<Jar> {
    // project.version is read when the jar task is configured, so the version must already be set
    // by then.
    manifest.attributes(mapOf("Implementation-Title" to project.name, "Implementation-Version" to project.version))
}

internal val javaCompileConfigurator = Action<JavaCompile> { options.encoding = "UTF-8" }

internal val javadocConfigurator = Action<Javadoc> { options.encoding = "UTF-8" }

/**
 * The patterns are matched relative to the root of the tree they are excluded from.
 */
internal fun generatedClassExcluder(excludes: List<String>) = Action<ConfigurableFileTree> {
    exclude(excludes)
}

internal object GeneratedClassExcluder {
    // For each Java source under srcDir, its class file and those of its nested classes.
    fun excludePatterns(srcDir: File): List<String> =
        srcDir.walk().filter { it.isFile && it.extension == "java" }.flatMap { source ->
            val name = source.relativeTo(srcDir).invariantSeparatorsPath.removeSuffix(".java")
            // For srcDir/a/G.java this yields a/G.class and a/G$*.class; the second pattern also
            // catches nested and anonymous classes such as a/G$1.class.
            listOf("$name.class", "$name\$*.class")
        }.toList()
}
