// Stands in for Gradle: applies plugin ids to a ProjectBuilder project and prints what they set.
package software.dratevex.conventions

import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testing.jacoco.tasks.JacocoReport
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess

/**
 * The first argument is the project directory; every further argument is a plugin id, applied in
 * the order given.
 */
fun main(args: Array<String>) {
    val dir = File(args[0]).absoluteFile
    // Gradle user home is placed at .gradle inside the project directory.
    val project = ProjectBuilder.builder().withProjectDir(dir).withGradleUserHomeDir(File(dir, ".gradle")).build()
    // Loaded before any plugin applies, so plugins that read extra properties during apply can see
    // them; if there is no gradle.properties file, this step is skipped.
    File(dir, "gradle.properties").takeIf { it.isFile }?.reader()?.use { Properties().apply { load(it) } }
        ?.forEach { (key, value) -> project.extensions.extraProperties[key.toString()] = value }
    try {
        args.drop(1).forEach { project.plugins.apply(it) }
    } catch (e: Exception) {
        // Prints the exception's message and then each cause's, outermost first, because plugin
        // apply failures wrap the underlying error.
        generateSequence<Throwable>(e) { it.cause }.forEach { System.err.println(it.message) }
        exitProcess(1)
    }
    println("group: ${project.group}, version: ${project.version}")
    println("repositories: " + project.repositories.map { it.name })
    // Prints null when no Java plugin has registered JavaPluginExtension.
    println("toolchain: " + project.extensions.findByType(JavaPluginExtension::class.java)?.toolchain?.languageVersion?.orNull)
    println("test dependencies: " + project.configurations.findByName("testImplementation")?.dependencies
        ?.map { "${it.group}:${it.name}:${it.version}" })
    (project.tasks.findByName("jacocoTestReport") as? JacocoReport)
        ?.let { report -> println("coverage report reads: " + report.classDirectories.files.map { it.relativeTo(dir) }) }
    exitProcess(0)
}
