package app.util.idle

interface IdleTask {
    fun isIdle(): Boolean
}

/** What is busy for a while (an animation): tests wait till all registered are idle. */
object IdleTaskHandler {
    private val tasks = LinkedHashSet<IdleTask>()

    fun register(task: IdleTask) = tasks.add(task)

    fun unregister(task: IdleTask) = tasks.remove(task)

    fun isIdle(): Boolean = tasks.all { it.isIdle() }
}
