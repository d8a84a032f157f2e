package app.zenmerex.android.ble

/** PM5 sample-rate raw values. */
enum class PM5SampleRate(val raw: Int) {
    /**
     * Raw values are what preferences store; renumbering changes saved choices.
     */
    OneSecond(0),       // 1000 ms
    HalfSecond(1),      // 500 ms
    QuarterSecond(2),   // 250 ms (default)
    TenthSecond(3),     // 100 ms
    ;

    companion object {
        /** 500 ms. The rate used when programming. */
        val PROGRAMMING = HalfSecond
    }
}
