/*
 * Checks the convention plugins by applying their ids to ProjectBuilder projects and asserting on
 * the plugins, properties, repositories, tasks and dependencies that result. The project helper
 * sets extra properties before it applies any plugin, the way gradle.properties would.
 * testDependencies applies the java plugin ahead of the plugin under test so that a JVM plugin is
 * already present.
 */
package software.dratevex.conventions

import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.gradle.jvm.tasks.Jar
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testing.jacoco.tasks.JacocoReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.gradle.api.tasks.testing.Test as TestTask

private const val JAVA_BASE = "software.dratevex.java-base"

class ConventionsTest {
    /**
     * Properties go in first because plugins read them while they apply; ids are then applied in
     * the order given.
     */
    private fun project(vararg ids: String, properties: Map<String, String> = mapOf()) =
        ProjectBuilder.builder().build().also { project ->
            properties.forEach { (key, value) -> project.extensions.extraProperties[key] = value }
            ids.forEach { project.plugins.apply(it) }
        }

    /**
     * Each testImplementation dependency is rendered as group:name:version for easy comparison.
     */
    private fun testDependencies(id: String, properties: Map<String, String> = mapOf()) =
        project("java", id, properties = properties).configurations.getByName("testImplementation")
            .dependencies.map { "${it.group}:${it.name}:${it.version}" }

    @Test
    fun `java-base sets up a Java library project`() {
        val project = project(JAVA_BASE, properties = mapOf("GROUP" to "com.example", "VERSION_NAME" to "1.2.3"))
        val tasks = project.tasks
        val test = tasks.getByName("test") as TestTask
        val report = tasks.getByName("jacocoTestReport") as JacocoReport
        val manifest = (tasks.getByName("jar") as Jar).manifest.attributes
        assertEquals(listOf(true, true), listOf("java-library", "jacoco").map { project.plugins.hasPlugin(it) })
        assertEquals(listOf("com.example", "1.2.3"), listOf(project.group, project.version))
        // Without GROUP and VERSION_NAME, group and version stay at Gradle's defaults: an empty
        // group and "unspecified".
        assertEquals(listOf("", "unspecified"), project(JAVA_BASE).let { listOf(it.group, it.version) })
        assertEquals(listOf("MavenLocal", "MavenRepo"), project.repositories.map { it.name })
        assertEquals(25, project.extensions.getByType(JavaPluginExtension::class.java).toolchain.languageVersion.get().asInt())
        // useJUnitPlatform replaces the test options with JUnitPlatformOptions, so the options
        // type shows which platform is in use.
        assertInstanceOf(JUnitPlatformOptions::class.java, test.options)
        // The finalizer set must resolve to the report task alone.
        assertEquals(setOf(report), test.finalizedBy.getDependencies(test))
        assertEquals(listOf(true, true), listOf(report.reports.xml, report.reports.html).map { it.required.get() })
        assertEquals(listOf(project.name, "1.2.3"), listOf("Title", "Version").map { manifest["Implementation-$it"] })
        assertEquals("UTF-8", (tasks.getByName("compileJava") as JavaCompile).options.encoding)
        assertEquals("UTF-8", (tasks.getByName("javadoc") as Javadoc).options.encoding)
    }

    @Test
    fun `coverage report leaves out classes compiled from generated sources`() {
        val project = project(JAVA_BASE)
        val classes = "build/classes/java/main/a"
        // A.java is an ordinary source, and G.java sits in build/gen, which becomes a source
        // directory; G$1.class exercises the nested-class pattern, so only A.class should survive.
        listOf("src/main/java/a/A.java", "build/gen/a/G.java", "$classes/A.class", "$classes/G.class", "$classes/G\$1.class")
            .forEach { project.file(it).run { parentFile.mkdirs(); createNewFile() } }
        // build/gen is added after the plugin has applied, so the excludes have to be worked out
        // when classDirectories is read, not at apply time.
        project.extensions.getByType(JavaPluginExtension::class.java).sourceSets.getByName("main").java.srcDir("build/gen")
        val report = project.tasks.getByName("jacocoTestReport") as JacocoReport
        assertEquals(listOf(project.file("$classes/A.class")), report.classDirectories.files.toList())
    }

    @Test
    fun `spex-testing adds spex and spex-junit after a JVM plugin, and fails without one`() {
        // With no SPEX_VERSION property, both dependencies use 2026.05.10.
        assertEquals(
            listOf("software.dratevex:spex:2026.05.10", "software.dratevex:spex-junit:2026.05.10"),
            testDependencies("software.dratevex.spex-testing"),
        )
        // Applying spex-testing on a bare project fails; with java applied first, as the assertion
        // above shows, it succeeds.
        val error = assertThrows(Exception::class.java) { project("software.dratevex.spex-testing") }
        // The apply failure is wrapped, so the message is read from the cause and cut at its first
        // period.
        assertEquals("Extension with name 'testing' does not exist", error.cause?.message?.substringBefore("."))
    }

    @Test
    fun `spex-mockito-testing applies spex-testing and adds spex-mockito, all at SPEX_VERSION`() {
        // SPEX_VERSION overrides the version of all three artifacts, including the one added by
        // spex-mockito-testing itself.
        assertEquals(
            listOf("spex", "spex-junit", "spex-mockito").map { "software.dratevex:$it:2026.06.01" },
            testDependencies("software.dratevex.spex-mockito-testing", mapOf("SPEX_VERSION" to "2026.06.01")),
        )
    }
}
