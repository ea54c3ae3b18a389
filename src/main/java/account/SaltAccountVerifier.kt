package account

/**
 * Verifies the signed-in account once the application has finished its setup.
 */
interface SaltAccountVerifier {
    suspend fun verifyAccount()
}
