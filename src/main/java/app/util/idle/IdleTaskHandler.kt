package app.util.idle

/** Something that is busy for a while (an animation); tests wait until all registered are idle. */
interface IdleTaskHandler2 {
    fun isIdle(): Boolean
}

object IdleTaskHandler {
    private val tasks = LinkedHashSet<IdleTaskHandler2>()

    @Synchronized
    fun register(task: IdleTaskHandler2) {
        tasks += task
    }

    @Synchronized
    fun unregister(task: IdleTaskHandler2) {
        tasks -= task
    }

    @Synchronized
    fun isIdle(): Boolean = tasks.all { it.isIdle() }
}
