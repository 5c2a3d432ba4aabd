/*
 * Sets the JVM test suite named "test" to run on JUnit Jupiter at a pinned version and adds spex
 * and spex-junit as its implementation dependencies. Both libraries use one version, read from
 * SPEX_VERSION with the same fallback as the mockito convention.
 */
package software.dratevex.conventions

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.invoke
import org.gradle.testing.base.TestingExtension

class SpexTestingConventions : Plugin<Project> {
    override fun apply(project: Project) {
        configureSpexTesting(project)
    }

    private fun configureSpexTesting(project: Project) {
        val spexVersion = project.findProperty("SPEX_VERSION")?.toString() ?: "2026.05.10"
        // getByName and named throw if the testing extension or the "test" suite does not already
        // exist.
        project.extensions.getByName<TestingExtension>("testing")
            .suites.named("test", JvmTestSuite::class.java).configure {
                // Selects JUnit Jupiter as the suite's test framework at this version.
                useJUnitJupiter("6.0.3")
                dependencies {
                    implementation("software.dratevex:spex:$spexVersion")
                    implementation("software.dratevex:spex-junit:$spexVersion")
                }
            }
    }
}
