/*
 * Adds the spex-mockito library to the implementation dependencies of the JVM test suite named
 * "test", after first applying the software.dratevex.spex-testing plugin. The library version
 * comes from the SPEX_VERSION project property, or a built-in default when it is unset.
 */
package software.dratevex.conventions

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.invoke
import org.gradle.testing.base.TestingExtension

class SpexMockitoTestingConventions : Plugin<Project> {
    override fun apply(project: Project) {
        // Applying by id before configuring means that plugin's setup runs first; re-applying an
        // already applied plugin is a no-op.
        project.plugins.apply("software.dratevex.spex-testing")
        configureSpexMockitoTesting(project)
    }

    private fun configureSpexMockitoTesting(project: Project) {
        // findProperty returns null when SPEX_VERSION is unset, so the elvis supplies the default.
        val spexVersion = project.findProperty("SPEX_VERSION")?.toString() ?: "2026.05.10"
        project.extensions.getByName<TestingExtension>("testing")
            .suites.named("test", JvmTestSuite::class.java).configure {
                dependencies {
                    implementation("software.dratevex:spex-mockito:$spexVersion")
                }
            }
    }
}
