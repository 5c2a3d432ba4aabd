// Stand-in for Gradle's Kotlin DSL, which no registry here serves: the members the plugins call,
// inlined onto the Gradle API. Left out of the plugin jar; a real Gradle brings its own.
package org.gradle.kotlin.dsl

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.dsl.DependencyCollector
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.tasks.TaskContainer

inline fun <reified T : Any> ExtensionContainer.findByType(): T? = findByType(T::class.java)

inline fun <reified T : Any> ExtensionContainer.getByType(): T = getByType(T::class.java)

inline fun <reified T : Any> ExtensionContainer.getByName(name: String) = getByName(name) as T

inline fun <reified T : Task> TaskContainer.named(name: String) = named(name, T::class.java)

inline fun <reified T : Task> TaskContainer.withType() = withType(T::class.java)

inline fun Project.repositories(configure: RepositoryHandler.() -> Unit) = repositories.configure()

inline operator fun DependencyCollector.invoke(dependencyNotation: String) = add(dependencyNotation)
