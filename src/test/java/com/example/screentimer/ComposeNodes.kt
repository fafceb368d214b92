/*
 * Test helpers that flatten an activity's Compose semantics tree so tests can read all of its text
 * and click a node by its label.
 */
package com.example.screentimer

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun Activity.nodes(): List<SemanticsNode> {
    // Expects the content view's first child to be the Compose view, whose own first child is the
    // root that exposes the semantics owner.
    val composeView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return walk((composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
}

/**
 * Nodes that have no text property give an empty list.
 */
fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun Activity.texts() = nodes().flatMap { it.texts() }

fun Activity.click(text: String, index: Int = 0) {
    // Picks the index-th node that both has the exact text and has a click action, then advances
    // the main looper by 100 ms so that recomposition and any posted work run before the next
    // assertion.
    nodes().filter { text in it.texts() && SemanticsActions.OnClick in it.config }[index].config[SemanticsActions.OnClick].action!!()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
