/*
 * A Gradle plugin that makes a project a Java library measured by JaCoCo, reading group and
 * version from project properties, resolving from Maven Local then Maven Central, and targeting a
 * Java 25 toolchain. apply runs the steps in a fixed order. Plugins come first because the later
 * steps look up the test, jacocoTestReport and jar tasks and JavaPluginExtension, which those
 * plugins create. The coverage report leaves out classes compiled from source directories under
 * the build directory.
 */
package software.dratevex.conventions

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.jvm.tasks.Jar
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.kotlin.dsl.findByType
import org.gradle.kotlin.dsl.getByType
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.repositories
import org.gradle.kotlin.dsl.withType
import org.gradle.testing.jacoco.tasks.JacocoReport

class JavaBaseConventions : Plugin<Project> {

    /**
     * Reordering so addOtherPlugins runs later would make getByType and the named task lookups
     * fail.
     */
    override fun apply(project: Project) {
        addOtherPlugins(project)
        configureProjectProperties(project)
        addDependentRepositories(project)
        configureTesting(project)
        configureJavaPlugin(project)
        configureJavadoc(project)
    }

    private fun addOtherPlugins(project: Project) {
        project.plugins.apply("java-library")
        project.plugins.apply("jacoco")
    }

    private fun configureProjectProperties(project: Project) {
        // A missing property leaves group or version unchanged.
        project.findProperty("GROUP")?.toString()?.let { project.group = it }
        project.findProperty("VERSION_NAME")?.toString()?.let { project.version = it }
    }

    private fun addDependentRepositories(project: Project) {
        project.repositories {
            mavenLocal()
            mavenCentral()
        }
    }

    private fun configureTesting(project: Project) {
        // named(...).configure defers the action until Gradle realizes the task.
        project.tasks.named<Test>("test").configure(testTaskAction(project))
        project.tasks.named<JacocoReport>("jacocoTestReport").configure {
            dependsOn(project.tasks.named("test"))
            reports(jacocoReportsAction)
            // The current entries are copied now because setFrom below replaces them.
            val originalClassDirs = classDirectories.from.toList()
            // Replace each class directory with a file tree that excludes classes
            // compiled from generated sources; resolved lazily through a provider.
            classDirectories.setFrom(project.provider {
                // Computed when the classes are resolved, so source directories registered after
                // this block are still seen.
                val excludes = generatedClassExclusions(project)
                originalClassDirs.flatMap { source ->
                    project.files(source).files.map { dir ->
                        project.fileTree(dir, generatedClassExcluder(excludes))
                    }
                }
            })
        }
    }

    // Exclude patterns for the classes of every existing source directory
    // that lies inside the build directory.
    internal fun generatedClassExclusions(project: Project): List<String> {
        val extension = project.extensions.findByType<JavaPluginExtension>() ?: return emptyList()
        val buildPath = project.layout.buildDirectory.get().asFile.canonicalPath
        // With a build directory at /p/build, a directory at /p/build/generated/java is included
        // but /p/src/main/java is not.
        return extension.sourceSets.flatMap { sourceSet ->
            sourceSet.allJava.srcDirs
                .filter { it.exists() && it.canonicalPath.startsWith(buildPath) }
                .flatMap { srcDir -> GeneratedClassExcluder.excludePatterns(srcDir) }
        }
    }

    private fun configureJavaPlugin(project: Project) {
        val javaPluginExtension = project.extensions.getByType<JavaPluginExtension>()
        javaPluginExtension.toolchain.languageVersion.set(JavaLanguageVersion.of(25))

        project.tasks.named<Jar>("jar").configure(jarAction(project))
        // configureEach also reaches JavaCompile tasks created later.
        project.tasks.withType<JavaCompile>().configureEach(javaCompileConfigurator)
    }

    private fun configureJavadoc(project: Project) {
        project.tasks.withType<Javadoc>().configureEach(javadocConfigurator)
    }
}
