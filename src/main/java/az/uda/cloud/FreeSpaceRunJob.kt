package az.uda.cloud

/** Выполняет заданное действие и возвращает его результат. */
class FreeSpaceRunJob(private val action: () -> Freed) {
    /**
     * Anything the action throws reaches the caller.
     */
    suspend operator fun invoke(): Freed = action()
}
