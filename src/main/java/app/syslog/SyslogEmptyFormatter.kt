package app.syslog

class SyslogEmptyFormatter : qi.a_2() {
    /**
     * Returns an empty string for every argument combination, so it adds no text.
     */
    override fun f0(i: Int, i2: Int, z: Boolean, z2: Boolean): String {
        return ""
    }
}
