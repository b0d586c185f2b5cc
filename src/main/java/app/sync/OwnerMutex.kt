package app.sync

/**
 * A lock tied to an owner token: lock may suspend, unlock does not.
 */
interface OwnerMutex {
    suspend fun lock(owner: Any?)
    fun unlock(owner: Any?)
}
