package com.fenvotor.saltim.testing

/**
 * The category of the tests that close a stream of the app's FileProvider: Robolectric reads
 * FileDescriptor.fd then, which JDK 17 allows only with --add-opens java.base/java.io. pom.xml runs
 * them in a JVM of their own with that option (it breaks the PDF preview of the other tests).
 */
interface OpensJavaIo
