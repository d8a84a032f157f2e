package app.zenmerex.android.ui.clubs

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ActivitySectionOpenActivity(

    receiver: Any,

) : FunctionReferenceImpl(0, receiver, ClubDetailActions::class.java, "openActivity", "openActivity()V", 0), Function0<Unit> {

    override fun invoke() {

        callOpenActivity()

    }

    /**
     * Throws ClassCastException unless the receiver given at construction is a ClubDetailActions.
     */
    fun callOpenActivity(): Unit = (receiver as ClubDetailActions).openActivity()

}
