package app.util.idle

interface IdleTaskHandler2 {
    fun isIdle(): Boolean
}

/** What is busy for a while (an animation): tests wait till all registered are idle. */
object IdleTaskHandler {
    private val tasks = LinkedHashSet<IdleTaskHandler2>()

    fun register(task: IdleTaskHandler2) = tasks.add(task)

    fun unregister(task: IdleTaskHandler2) = tasks.remove(task)

    fun isIdle(): Boolean = tasks.all { it.isIdle() }
}
