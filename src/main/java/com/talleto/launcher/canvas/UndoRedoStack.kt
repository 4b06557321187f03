/*
 * Keeps bounded undo and redo histories of layout snapshots. Callers push the state before each
 * edit, and undo or redo move the passed current snapshot onto the opposite stack.
 */
package com.talleto.launcher.canvas

class UndoRedoStack(
    private val limit: Int = 50,
) {
    private val undoStack = ArrayDeque<LayoutSnapshot>()
    private val redoStack = ArrayDeque<LayoutSnapshot>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    fun push(before: LayoutSnapshot) {
        undoStack.addLast(before)
        // Drops the oldest snapshots past limit; with the default 50, the 51st push evicts the
        // first.
        while (undoStack.size > limit) undoStack.removeFirst()
        // Any new edit discards the redo history.
        redoStack.clear()
    }

    fun undo(current: LayoutSnapshot): LayoutSnapshot? {
        val target = undoStack.removeLastOrNull() ?: return null
        redoStack.addLast(current)
        return target
    }

    fun redo(current: LayoutSnapshot): LayoutSnapshot? {
        val target = redoStack.removeLastOrNull() ?: return null
        undoStack.addLast(current)
        return target
    }

    fun clear() {
        undoStack.clear()
        redoStack.clear()
    }
}
