package app.zenmerex.android.app

import app.zenmerex.android.sync.SignInLink
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * What MainActivity is handed from outside (the session notification, a mailed sign-in link, an
 * https link), held until the root collects it: on a cold start the offer comes before the UI.
 */
object IncomingLinks {
    sealed interface Offer {
        data object RaiseSession : Offer
        data class SignIn(val link: SignInLink.Callback) : Offer
        data class Link(val url: String) : Offer
    }

    private val pending = Channel<Offer>(Channel.UNLIMITED)

    /** Each offer is delivered once, to one collector. */
    val offers: Flow<Offer> = pending.receiveAsFlow()

    fun offerRaiseSession() {
        pending.trySend(Offer.RaiseSession)
    }

    fun offerSignIn(link: SignInLink.Callback) {
        pending.trySend(Offer.SignIn(link))
    }

    fun offer(url: String) {
        pending.trySend(Offer.Link(url))
    }
}
