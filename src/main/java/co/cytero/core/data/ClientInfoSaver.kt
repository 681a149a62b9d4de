package co.cytero.core.data

import co.cytero.core.api.model.ClientInfo
import co.cytero.videoapp.data.Session
import io.reactivex.functions.Consumer

/**
 * Keeps the client info in the Session, where the url placeholder processors read it.
 */
object ClientInfoSaver : Consumer<ClientInfo> {
    override fun accept(info: ClientInfo) {
        Session.getInstance().clientInfo = info
    }
}
