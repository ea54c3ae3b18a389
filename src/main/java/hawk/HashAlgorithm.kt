package hawk

/**
 * MAC algorithms a Hawk credential can name, with their JCA name.
 */
enum class HashAlgorithm(val macName: String) {
    SHA_256("HmacSHA256")
}
