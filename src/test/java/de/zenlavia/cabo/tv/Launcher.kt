package de.zenlavia.cabo.tv

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part: starts MainActivity under Robolectric on a TV screen, with the game server of the
 * setting "server", and reads one command a line from standard input: up, down, left, right, ok,
 * back, wait MS, text, shot FILE.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val tv = Tv(System.getProperty("server", "http://127.0.0.1:8080"))
        tv.pass(500)
        System.`in`.bufferedReader().forEachLine { line ->
            val (cmd, arg) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (cmd) {
                "wait" -> tv.pass(arg.toLong())
                "text" -> println(tv.texts().joinToString("\n"))
                "shot" -> tv.shot(File(arg))
                "" -> {}
                else -> tv.key(cmd)
            }
        }
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    // Robolectric leaves a thread running.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
