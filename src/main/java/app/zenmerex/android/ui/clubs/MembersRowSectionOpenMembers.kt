package app.zenmerex.android.ui.clubs

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MembersRowSectionOpenMembers(

    receiver: Any,

) : FunctionReferenceImpl(0, receiver, ClubDetailActions::class.java, "openMembers", "openMembers()V", 0), Function0<Unit> {

    override fun invoke() {

        callOpenMembers()

    }

    /**
     * Throws ClassCastException unless the receiver given at construction is a ClubDetailActions.
     */
    fun callOpenMembers(): Unit = (receiver as ClubDetailActions).openMembers()

}
