/*
 * Holds the messenger's screen state and runs one encrypted session per contact. Pairing or
 * connecting creates a DoubleRatchetSession and a WebSocketRelay for the contact, plus one
 * UdpTransport for the active chat. Sends build a payload, encrypt it with that session and push
 * the result on every open path; received wire bytes are decrypted and handled by packet kind.
 * Chat state lives in per-contact ChatRuntime values, and nearly every change goes through
 * mutateRuntime, which mirrors the active contact into the state flow and persists new or changed
 * messages and security log entries. Control packets (receipts, edits, reactions, calls, rekeys)
 * travel over the same session through sendControl.
 */
package com.jalrafen.messenger.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalrafen.messenger.audio.AudioStreamer
import com.jalrafen.messenger.audio.VoiceNoteRecorder
import com.jalrafen.messenger.crypto.DoubleRatchetSession
import com.jalrafen.messenger.crypto.SecureKeyStore
import com.jalrafen.messenger.crypto.SessionStore
import com.jalrafen.messenger.data.Contact
import com.jalrafen.messenger.data.ContactsRepo
import com.jalrafen.messenger.data.Group
import com.jalrafen.messenger.data.GroupsRepo
import com.jalrafen.messenger.db.AppDatabase
import com.jalrafen.messenger.pairing.MyPhoneNumber
import com.jalrafen.messenger.pairing.PairingData
import com.jalrafen.messenger.protocol.ControlPayload
import com.jalrafen.messenger.protocol.ControlType
import com.jalrafen.messenger.protocol.MediaAssembler
import com.jalrafen.messenger.protocol.MediaManifest
import com.jalrafen.messenger.protocol.PacketKind
import com.jalrafen.messenger.protocol.TextPayload
import com.jalrafen.messenger.protocol.decodeControlPayload
import com.jalrafen.messenger.protocol.decodeTextPayload
import com.jalrafen.messenger.protocol.encodeControlPayload
import com.jalrafen.messenger.protocol.encodeTextPayload
import com.jalrafen.messenger.protocol.packPayload
import com.jalrafen.messenger.protocol.unpackPayload
import com.jalrafen.messenger.transport.MqttSignaling
import com.jalrafen.messenger.transport.StunClient
import com.jalrafen.messenger.transport.UdpReceiverService
import com.jalrafen.messenger.transport.UdpTransport
import com.jalrafen.messenger.transport.WebSocketRelay
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * An AndroidViewModel, so it can reach the Application for the key store, repositories, database,
 * cache directory, notifications and the receiver service. The UI reads one StateFlow and calls
 * the public methods; everything else is internal wiring.
 */
class MessengerViewModel(app: Application) : AndroidViewModel(app) {

    private val secureStore = SecureKeyStore(app)
    private val contactsRepo = ContactsRepo(app)
    private val groupsRepo = GroupsRepo(app)
    /**
     * The shared database instance; only its message DAO is used here, for history loading,
     * persistence in mutateRuntime, deletion and expiry sweeps.
     */
    private val db = AppDatabase.getInstance(app)
    internal val msgDao = db.messageDao()
    /**
     * Receives every security log entry that mutateRuntime sees appended to a runtime, tagged with
     * the contact id and severity name.
     */
    private val securityLogStore = com.jalrafen.messenger.data.SecurityLogStore(app)
    val myPhone = MyPhoneNumber(app)
    /**
     * Loaded or created once, when the view model is built. Its public key becomes myPublicKeyHex
     * and decides the INITIATOR/RESPONDER role against each peer; its private key feeds every
     * handshake.
     */
    private val identity = secureStore.loadOrCreateIdentity()

    /**
     * Starts with our key and a snapshot of the contacts; the init collectors keep contacts and
     * groups current afterwards. Internal and mutable, so code in the same module can write it
     * directly.
     */
    internal val _state = MutableStateFlow(
        MessengerState(
            myPublicKeyHex = identity.publicKey.toHex(),
            contacts = contactsRepo.contacts.value,
        )
    )
    /**
     * Read-only view for the UI; all writes go through _state.
     */
    val state: StateFlow<MessengerState> = _state.asStateFlow()

    // Per-contact sessions (alive while contact is "Connected").
    private val sessions: MutableMap<String, DoubleRatchetSession> = mutableMapOf()
    // Per-contact WebSocket relay (internet path).
    internal val relays: MutableMap<String, WebSocketRelay> = mutableMapOf()
    // UdpTransport for the direct path when the host is not "relay".
    internal var transport: UdpTransport? = null
    /**
     * Non-null only while a call is streaming. beginAudioStream sets it; stopCall and a received
     * CALL_HANGUP stop it and clear it. startCall checks it to refuse a second call.
     */
    private var audio: AudioStreamer? = null
    /**
     * Non-null while a voice note is being recorded, which is what keeps startVoiceRecording from
     * starting a second recorder.
     */
    private var voiceRecorder: com.jalrafen.messenger.audio.VoiceNoteRecorder? = null
    /**
     * The last voice note player; playVoiceNote releases it before creating a new one.
     */
    private var voicePlayer: com.jalrafen.messenger.audio.VoiceNotePlayer? = null
    private var pairingCode: String? = null
    /**
     * At most one signaling client is kept; setPairingCode stops the previous one before replacing
     * it.
     */
    private var signaling: MqttSignaling? = null

    // Per-contact in-memory runtime caches (also persisted to the database).
    internal val runtimes: MutableMap<String, ChatRuntime> = mutableMapOf()

    // Per-contact media assemblers, keyed by media id.
    private val assemblers: MutableMap<String, MutableMap<Long, MediaAssembler>> = mutableMapOf()

    // Keep contacts flow live.
    init {
        // Every emission of the repository's contact list replaces the contacts field of the
        // state. Collection runs in viewModelScope, so it ends when the view model is cleared.
        contactsRepo.contacts
            .onEach { list -> _state.update { it.copy(contacts = list) } }
            .launchIn(viewModelScope)

        // Same mirroring for groups.
        groupsRepo.groups
            .onEach { list -> _state.update { it.copy(groups = list) } }
            .launchIn(viewModelScope)

        // Disappearing messages sweeper — every 2s check expired ones.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; delay throws on cancellation, which ends the
            // loop.
            while (true) {
                kotlinx.coroutines.delay(2_000)
                // Runs on the scope's main dispatcher every 2 s, so a message whose expiresAt has
                // passed disappears within about 2 s.
                sweepExpired()
            }
        }
    }

    /**
     * Null when no chat is active or the active contact has no session yet, and every send path
     * that starts here then does nothing.
     */
    private fun activeSession(): DoubleRatchetSession? =
        _state.value.activeContactId?.let { sessions[it] }

    /** Relay of the active contact, if any. */
    internal fun activeRelay(): WebSocketRelay? =
        _state.value.activeContactId?.let { relays[it] }

    /**
     * The caller passes a whole-state transform; it is used for the draft fields that pair() later
     * reads. Any field can be changed this way, not only drafts.
     */
    fun updateDraft(update: MessengerState.() -> MessengerState) {
        _state.update(update)
    }

    fun setPairingCode(code: String) {
        pairingCode = code
        // Stopping the old client first leaves only one pairing listener running, whatever code
        // was entered before.
        signaling?.stop()
        // Peers that enter the same code find each other; a found peer fills the draft and pairs.
        signaling = MqttSignaling(
            onPeerDiscovered = { peer -> viewModelScope.launch {
                // The peer address is split at its last colon: "h:6001" gives host "h" and port
                // "6001". With no colon the host is the whole string and the port keeps its
                // current draft value.
                _state.update { it.copy(draftPeerKey = peer.publicKeyHex, draftPeerHost = peer.address.substringBeforeLast(':'),
                    draftPeerPort = peer.address.substringAfterLast(':', it.draftPeerPort)) }
                // pair() reads the draft fields just written, so the update must happen first.
                // Both run in a coroutine on the main dispatcher.
                pair()
            } },
            onError = { err -> _state.update { it.copy(pairError = err) } },
        ).also { it.startPairing(code, PairingData(_state.value.myPublicKeyHex, _state.value.publicAddress ?: "relay")) }
    }

    fun discoverPublicAddress() {
        // Ignores the call while a discovery is still running, so only one STUN request is in
        // flight at a time.
        if (_state.value.discoveringAddress) return
        _state.update { it.copy(discoveringAddress = true) }
        viewModelScope.launch {
            // Falls back to port 6000 when the draft local port is not a number, which is the same
            // default pair() uses.
            val localPort = _state.value.localPort.toIntOrNull() ?: 6000
            // The network call runs on the IO dispatcher. runCatching turns any failure into a
            // Result, so the flag below is always reset.
            val result = withContext(Dispatchers.IO) { runCatching { StunClient.discover(localPort) } }
            // One update writes both fields from the same result. Success sets publicAddress and
            // clears pairError to null; failure clears publicAddress and puts the exception
            // message in pairError.
            _state.update { s ->
                s.copy(
                    discoveringAddress = false,
                    publicAddress = result.getOrNull()?.toString(),
                    pairError = result.exceptionOrNull()?.message,
                )
            }
        }
    }

    /**
     * Connect to a contact: restores or handshakes the session and opens a
     * fresh relay, replacing any previous ones for this contact.
     */
    private fun bringUp(
        contactId: String,
        peerPub: ByteArray,
        peerPubHex: String,
        role: com.jalrafen.messenger.crypto.Role,
        forceFresh: Boolean,
    ): DoubleRatchetSession? {
        // Needed by SessionStore, which keeps session snapshots per contact.
        val app = getApplication<Application>()
        // If we already have a live session for this contact, keep it.
        sessions[contactId]?.let { existing ->
            if (!forceFresh && relays[contactId]?.isConnected() == true) return existing
        }

        // The session comes from a saved snapshot unless forceFresh is set. A snapshot that fails
        // to restore is removed and replaced by a new handshake; if no snapshot exists, a
        // handshake is done directly.
        val session = try {
            val saved = if (forceFresh) null else com.jalrafen.messenger.crypto.SessionStore.load(app, contactId)
            if (saved != null) {
                try {
                    com.jalrafen.messenger.crypto.DoubleRatchetSession.restore(saved)
                } catch (t: Throwable) {
                    Log.w("VM", "Session restore failed for $contactId, re-handshaking: ${t.message}")
                    // The unusable snapshot is removed so the next bringUp does not try it again;
                    // the new handshake's snapshot takes its place below.
                    com.jalrafen.messenger.crypto.SessionStore.remove(app, contactId)
                    com.jalrafen.messenger.crypto.DoubleRatchetSession.fromHandshake(
                        ourPriv = identity.privateKey,
                        ourPub = identity.publicKey,
                        theirPub = peerPub,
                        role = role,
                    )
                }
            } else {
                com.jalrafen.messenger.crypto.DoubleRatchetSession.fromHandshake(
                    ourPriv = identity.privateKey,
                    ourPub = identity.publicKey,
                    theirPub = peerPub,
                    role = role,
                )
            }
        } catch (t: Throwable) {
            // The outer catch covers both handshake paths. The user sees the error in pairError,
            // and the caller gets null and stops pairing.
            _state.update { it.copy(pairError = "Handshake selhal: ${t.message}") }
            return null
        }
        // Each state change of the session saves a fresh snapshot, and the session's durable flag
        // is passed through. Save errors are swallowed so persistence cannot interrupt encryption
        // or decryption.
        session.setOnStateChanged { durable ->
            try { com.jalrafen.messenger.crypto.SessionStore.save(app, contactId, session.snapshot(), durable) } catch (_: Throwable) {}
        }
        // An old session reaches this point only when forceFresh was set or its relay was not
        // connected; it is wiped before the new one takes its slot.
        sessions[contactId]?.wipe()
        sessions[contactId] = session

        // Keep the receiver service running.
        UdpReceiverService.start(app)

        // Open the WebSocket relay for this contact.
        val myPub = _state.value.myPublicKeyHex
        // The room is derived from our public key hex and the peer's.
        val roomId = WebSocketRelay.roomId(myPub, peerPubHex)
        // The previous relay for this contact is disconnected first, so each contact has at most
        // one live relay.
        relays[contactId]?.disconnect()
        // Relay traffic is bound to this contactId when the relay is created, so incoming packets
        // are matched to a contact by the relay they came through, not by their content.
        relays[contactId] = WebSocketRelay(
            onMessage = { wire -> onPacketReceived(contactId, wire) },
            onConnected = { Log.i("VM", "Relay connected c=${contactId.take(6)} room=${roomId.take(8)}") },
            onError = { err -> Log.w("VM", "Relay error c=${contactId.take(6)}: $err") },
        ).also { it.connect(roomId) }

        // Persist initial snapshot.
        try { com.jalrafen.messenger.crypto.SessionStore.save(app, contactId, session.snapshot(), true) } catch (_: Throwable) {}
        // The snapshot is saved once more with durable=true, so a newly made handshake is on disk
        // even if its state never changes.
        return session
    }

    /**
     * Removes and closes the contact's relay and wipes its session. The receiver service stops
     * only once no relay remains. The shared UDP transport is left open; callers close it
     * themselves when the contact was active.
     */
    private fun disconnect(contactId: String) {
        relays.remove(contactId)?.disconnect()
        sessions.remove(contactId)?.wipe()
        if (relays.isEmpty()) {
            UdpReceiverService.stop(getApplication())
        }
    }

    /** Open relay connections for all non-blocked contacts that are not connected yet. */
    fun connectAllContacts() {
        // Opens relays for every contact that is not blocked and not already connected. Sessions
        // are restored from saved snapshots because forceFresh is false.
        val myPubBytes = identity.publicKey
        contactsRepo.contacts.value
            .filterNot { it.blocked }
            .forEach { contact ->
                if (relays[contact.id]?.isConnected() == true) return@forEach
                // A contact whose stored key is not valid hex is skipped without an error.
                val peerPubBytes = runCatching { contact.publicKeyHex.hexToBytes() }.getOrNull() ?: return@forEach
                // The key ordering decides the role. Our key ordering at or before the peer's
                // makes us INITIATOR, and pair() applies the same rule, so both connect paths give
                // the same role for a given pair of keys.
                val cmp = myPubBytes.compareBytes(peerPubBytes)
                val role = if (cmp <= 0) com.jalrafen.messenger.crypto.Role.INITIATOR
                           else com.jalrafen.messenger.crypto.Role.RESPONDER
                bringUp(contact.id, peerPubBytes, contact.publicKeyHex, role, forceFresh = false)
            }
    }

    /** Pair with the peer described by the draft fields. */
    fun pair(forceFresh: Boolean = false): Boolean {
        // A snapshot of the state taken once; every later read in pair() uses these values even if
        // the state changes meanwhile.
        val s = _state.value
        val peerPubHex = s.draftPeerKey.trim()
        // 64 hex characters means a 32-byte key. Whitespace is trimmed first, so a pasted key with
        // a trailing newline still passes.
        if (peerPubHex.length != 64) {
            _state.update { it.copy(pairError = "Klíč musí mít 64 hex znaků") }
            return false
        }
        // A string of the right length can still contain non-hex characters; that failure is shown
        // as an error.
        val peerPub = try { peerPubHex.hexToBytes() }
            catch (t: Throwable) { _state.update { it.copy(pairError = "Neplatný hex: ${t.message}") }; return false }

        // Non-numeric ports fall back to 6000 locally and 6001 for the peer.
        val myPort = s.localPort.toIntOrNull() ?: 6000
        val peerPort = s.draftPeerPort.toIntOrNull() ?: 6001

        val role = if (identity.publicKey.compareBytes(peerPub) <= 0)
            com.jalrafen.messenger.crypto.Role.INITIATOR
        else com.jalrafen.messenger.crypto.Role.RESPONDER

        // The contact id is derived from the peer key, so pairing with the same key again finds
        // the same contact.
        val contactId = Contact.idFrom(peerPubHex)

        val app = getApplication<Application>()
        val existing = contactsRepo.find(contactId)
        // A blank phone field counts as no number.
        val peerPhone = s.draftPeerPhone.takeIf { it.isNotBlank() }
        // A name found in the phone's contacts for this number takes precedence over the typed
        // name.
        val lookedUpName = peerPhone?.let { com.jalrafen.messenger.pairing.PhoneLookup.findNameByNumber(getApplication(), it) }
        val finalName = lookedUpName ?: s.draftPeerName.takeIf { it.isNotBlank() }
        // Key-change detection for a key we don't know yet → warn.
        if (existing == null) {
            // Only done for keys we do not know yet: the repository compares the new key against
            // contacts matching the host or phone. A match only raises a warning, and pairing
            // continues.
            val suspicious = contactsRepo.detectKeyChange(
                peerPubHex = peerPubHex,
                peerHost = s.draftPeerHost.trim(),
                peerPhone = peerPhone,
            )
            if (suspicious != null) {
                _state.update {
                    it.copy(
                        keyChangeWarning = KeyChangeWarning(
                            peerHost = s.draftPeerHost.trim(),
                            oldPubShort = suspicious.publicKeyHex.take(8) + "…",
                            newPubShort = peerPubHex.take(8) + "…",
                        )
                    )
                }
            }
        }

        // Block check: if contact exists but is blocked → refuse pair.
        if (existing != null && existing.blocked) {
            // A blocked contact is refused before anything is saved, and before any session or
            // relay is created.
            _state.update { it.copy(pairError = "Tento kontakt je blokovaný") }
            return false
        }

        // Create or update contact.
        val contact = if (existing != null) {
            // For a known contact, the name and phone are replaced only when new ones were given;
            // the host, port and last-seen time are always updated.
            existing.copy(
                displayName = finalName ?: existing.displayName,
                lastHost = s.draftPeerHost.trim(),
                lastPort = peerPort,
                lastSeenAt = System.currentTimeMillis(),
                phoneNumber = peerPhone ?: existing.phoneNumber,
            )
        } else {
            // For a new contact without a name, the display name is built from the key.
            Contact.createNew(
                publicKeyHex = peerPubHex,
                displayName = finalName ?: shortPubDisplay(peerPubHex),
                lastHost = s.draftPeerHost.trim(),
                lastPort = peerPort,
            ).copy(
                phoneNumber = peerPhone,
            )
        }
        // The contact is saved before the handshake, so it stays in the list even if bringUp fails
        // below.
        contactsRepo.upsert(contact)

        // Bring up crypto + live relay connection.
        val session = bringUp(contactId, peerPub, peerPubHex, role, forceFresh)
            ?: return false

        // Open UDP transport (direct path).
        transport?.close(); transport = null
        val peerHostRaw = s.draftPeerHost.trim()
        // The literal host "relay" means relay only: no UDP socket is bound, and messages travel
        // only over the WebSocket relay.
        val isRelayMode = peerHostRaw == "relay"

        if (!isRelayMode) {
            try {
                // There is only one transport. onFrame hands frames to whichever contact is active
                // when each frame arrives.
                transport = UdpTransport(
                    localPort = myPort,
                    peerHost = peerHostRaw,
                    peerPort = peerPort,
                    onFrame = { wire -> _state.value.activeContactId?.let { onPacketReceived(it, wire) } },
                    onError = { t -> _state.update { it.copy(pairError = "net: ${t.message}") } },
                ).also { it.start() }
            } catch (t: Throwable) {
                // A bind failure returns false, but the session and relay set up by bringUp remain
                // connected.
                _state.update { it.copy(pairError = "UDP bind selhal: ${t.message}") }
                return false
            }
        }

        // Written straight into runtimes instead of through mutateRuntime, so the session_opened
        // entry below is not passed to securityLogStore. The new entry goes in front of the
        // existing log.
        val runtime = runtimes.getOrPut(contactId) { ChatRuntime(contactId = contactId) }
        runtimes[contactId] = runtime.copy(
            safetyNumber = session.safetyNumber(),
            securityLog = listOf(
                SecurityLogEntry(
                    kind = "session_opened",
                    detail = "Relace otevřena — role=$role",
                    timestampMillis = System.currentTimeMillis(),
                )
            ) + (runtimes[contactId]?.securityLog.orEmpty()),
        )
        // Makes the contact active and shows its runtime. The draft key and any error are cleared;
        // the draft host and port stay.
        _state.update { st -> st.copy(activeContactId = contactId, activeChat = runtimes[contactId], draftPeerKey = "", pairError = null) }
        // Remembers this contact as the last one opened.
        SessionStore.setLastActive(app, contactId)
        return true
    }

    /** Connect to a known contact by id. */
    fun openContact(contactId: String): Boolean {
        // An unknown id returns false without touching the state.
        val c = contactsRepo.find(contactId) ?: return false
        // Fill the draft fields that pair() reads.
        _state.update {
            // Fills the draft from the stored contact so that pair() below reconnects it. A stored
            // host of "relay" keeps the chat relay-only.
            it.copy(
                draftPeerKey = c.publicKeyHex,
                draftPeerHost = c.lastHost,
                draftPeerPort = c.lastPort.toString(),
            )
        }
        // Merge persisted history into the in-memory runtime.
        viewModelScope.launch {
            // History is loaded on IO in the background; pair() runs and returns before the
            // history arrives.
            val stored = withContext(Dispatchers.IO) { msgDao.messagesFor(contactId) }
            if (stored.isNotEmpty()) {
                // Messages already in memory are skipped by id, and the rest are merged and sorted
                // by timestamp, so the history lands before newer in-memory messages.
                val inMemIds = runtimes[contactId]?.chat?.map { it.id }?.toSet().orEmpty()
                val dbMessages = stored.map { e -> toChatMessage(e) }.filter { it.id !in inMemIds }
                if (dbMessages.isNotEmpty()) {
                    // mutateRuntime treats these ids as new, so it also passes them to insertAll
                    // again.
                    mutateRuntime(contactId) { rt ->
                        rt.copy(chat = (dbMessages + rt.chat).sortedBy { it.timestamp })
                    }
                }
            }
        }
        return pair()
    }

    fun closeActiveChat() {
        // The hangup goes out first, while the session still exists; disconnect below wipes the
        // session, after which sendControl can send nothing.
        stopCall()
        signaling?.stop(); signaling = null
        transport?.close(); transport = null
        // Only the active contact is disconnected; relays to other contacts stay open.
        val active = _state.value.activeContactId
        active?.let { disconnect(it) }
        _state.update { it.copy(activeContactId = null, activeChat = null) }
    }

    fun leaveChatKeepConnection() {
        // Don't close the relay.
        stopCall()
    }

    fun resumeLastActive() {
        // Re-open all contacts (their session state is restored from SessionStore).
        connectAllContacts()
    }

    fun deleteContact(contactId: String) {
        // Tears down the connection first, then clears the transport and active chat if this
        // contact was shown, then removes the in-memory runtime, the contact and its saved session
        // snapshot.
        disconnect(contactId)
        if (_state.value.activeContactId == contactId) {
            transport?.close(); transport = null
            _state.update { it.copy(activeContactId = null, activeChat = null) }
        }
        runtimes.remove(contactId)
        contactsRepo.remove(contactId)
        SessionStore.remove(getApplication(), contactId)
    }

    /** Toggle block status for a contact; blocking also disconnects it. */
    fun toggleBlockContact(contactId: String) {
        // Unknown ids are ignored. Unblocking only clears the flag; a reconnect needs
        // connectAllContacts or openContact.
        val c = contactsRepo.find(contactId) ?: return
        val newBlocked = !c.blocked
        contactsRepo.setBlocked(contactId, newBlocked)
        if (newBlocked) {
            disconnect(contactId)
            if (_state.value.activeContactId == contactId) {
                transport?.close(); transport = null
                _state.update { it.copy(activeContactId = null, activeChat = null) }
            }
        }
    }

    /** Dismiss pending key-change warning. */
    fun dismissKeyChangeWarning() {
        _state.update { it.copy(keyChangeWarning = null) }
    }

    /** Manually mark a contact's Safety Number as verified. */
    fun markContactVerified(contactId: String) {
        // Needs a runtime with a safety number, which pair() or a completed rekey sets; otherwise
        // nothing is marked.
        val rt = runtimes[contactId] ?: return
        val sn = rt.safetyNumber ?: return
        contactsRepo.markVerified(contactId, sn)
    }

    /** Rename a contact + persist. */
    fun renameContact(contactId: String, newName: String) {
        val c = contactsRepo.find(contactId) ?: return
        // A name that is blank after trimming keeps the old one.
        contactsRepo.upsert(c.copy(displayName = newName.trim().ifEmpty { c.displayName }))
    }

    /** Look up a display name for a contact id; null if unknown or only a shortened key. */
    fun lookupContactName(contactId: String): String? =
        contactsRepo.find(contactId)?.takeIf { !it.displayName.contains("…") }?.displayName

    fun sendText(text: String, viewOnce: Boolean = false) {
        // Nothing is sent without an active session, at least one path, an active contact,
        // non-empty text and a runtime; each failed check returns silently.
        val session = activeSession() ?: return
        val netXport = transport
        val relay = activeRelay()
        if (netXport == null && relay == null) return
        val contactId = _state.value.activeContactId ?: return
        if (text.isEmpty()) return

        val runtime = runtimes[contactId] ?: return
        val contact = contactsRepo.find(contactId)
        // A TTL of 0 (or no contact record) means the message never expires. With 30 s, expiresAt
        // = now + 30 000 ms.
        val useTtl = contact?.disappearingTtlSec ?: 0
        val expiresMillis = if (useTtl > 0) System.currentTimeMillis() + useTtl * 1000L else 0L
        // Milliseconds times 1000, plus the low 8 bits of the chat size. At 1234 ms with 300
        // messages: 300 and 0xff = 44, giving 1 234 044. The same id goes to the peer, whose
        // receipts, edits and reactions refer back to it.
        val msgId = System.currentTimeMillis() * 1000 + (runtime.chat.size and 0xff)
        // The reply target is read before the coroutine starts, so the values sent and stored are
        // those shown when Send was pressed.
        val replyToId = runtime.replyingToId
        val replyToText = runtime.replyingToText

        val payload = TextPayload(
            id = msgId,
            text = text,
            replyToId = replyToId,
            replyToText = replyToText,
            ttlSec = useTtl,
            viewOnce = viewOnce,
        )
        // Encryption and sending run in a coroutine on the main dispatcher. The same ciphertext
        // goes over UDP and over the relay when both are present.
        viewModelScope.launch {
            val bytes = packPayload(PacketKind.TEXT, encodeTextPayload(payload))
            session.encrypt(bytes).also { wire ->
                netXport?.send(wire)
                relay?.send(wire)
            }
            // Read after encrypt; the message is stored with sendCounter minus one as its counter.
            val stats = session.stats()

            // The message is appended, and the reply state is cleared in the same update, so the
            // next message is not a reply unless one is chosen again.
            mutateRuntime(contactId) { rt ->
                rt.copy(
                    chat = rt.chat + ChatMessage(
                        id = msgId, text = text, outbound = true,
                        cipherName = stats.lastCipher,
                        timestamp = System.currentTimeMillis(),
                        counter = stats.sendCounter - 1,
                        replyToId = replyToId, replyToText = replyToText,
                        expiresAt = expiresMillis,
                        viewOnce = viewOnce,
                    ),
                    // Reset reply state after send.
                    replyingToId = null, replyingToText = null,
                )
            }
            // Updates the contact's activity timestamp in the repository.
            contactsRepo.touch(contactId)
        }
    }

    // ── MESSAGE ACTIONS ────────────────────────────────────────────

    fun deleteMessage(messageId: Long) {
        // Local only; nothing is sent to the peer.
        val contactId = _state.value.activeContactId ?: return
        mutateRuntime(contactId) { rt ->
            rt.copy(chat = rt.chat.filterNot { it.id == messageId })
        }
        // The stored row goes too, or the history merge would bring the message back.
        viewModelScope.launch(Dispatchers.IO) { runCatching { msgDao.delete(messageId) } }
    }

    /**
     * The message stays in the list but is marked revoked. The peer gets a DELETE_MESSAGE for the
     * same id and marks its own copy the same way.
     */
    fun deleteForEveryone(messageId: Long) {
        val contactId = _state.value.activeContactId ?: return
        mutateRuntime(contactId) { rt ->
            rt.copy(chat = rt.chat.map {
                if (it.id == messageId) it.copy(revoked = true) else it
            })
        }
        // Send revoke control packet to peer
        sendControl(ControlPayload(ControlType.DELETE_MESSAGE, targetId = messageId))
    }

    /**
     * Local only; the flag change is persisted by mutateRuntime because the message differs from
     * before.
     */
    fun toggleStar(messageId: Long) {
        val contactId = _state.value.activeContactId ?: return
        mutateRuntime(contactId) { rt ->
            rt.copy(chat = rt.chat.map {
                if (it.id == messageId) it.copy(starred = !it.starred) else it
            })
        }
    }

    /**
     * Messages that are missing or fail editable() are left alone, and nothing is sent.
     */
    fun editMessage(messageId: Long, newText: String) {
        val contactId = _state.value.activeContactId ?: return
        val runtime = runtimes[contactId] ?: return
        val msg = runtime.chat.firstOrNull { it.id == messageId } ?: return
        if (!msg.editable()) return
        mutateRuntime(contactId) { rt ->
            rt.copy(chat = rt.chat.map {
                if (it.id == messageId) it.copy(text = newText, edited = true) else it
            })
        }
        sendControl(ControlPayload(ControlType.EDIT_MESSAGE, targetId = messageId, text = newText))
    }

    /**
     * Reactions map an emoji to the set of who reacted, "me" or "peer". A toggle adds or removes
     * "me", and an empty set removes the emoji key: {👍:{peer}} becomes {👍:{peer,me}}, then
     * {👍:{peer}} again. The peer receives the same toggle as "peer".
     */
    fun toggleReaction(messageId: Long, emoji: String) {
        val contactId = _state.value.activeContactId ?: return
        mutateRuntime(contactId) { rt ->
            rt.copy(chat = rt.chat.map { m ->
                if (m.id == messageId) {
                    val current = m.reactions[emoji].orEmpty()
                    val now = if ("me" in current) current - "me" else current + "me"
                    val newMap = m.reactions.toMutableMap().apply {
                        if (now.isEmpty()) remove(emoji) else put(emoji, now)
                    }
                    m.copy(reactions = newMap)
                } else m
            })
        }
        sendControl(ControlPayload(ControlType.REACTION, targetId = messageId, text = emoji))
    }

    fun setDisappearingTtl(ttlSec: Int) {
        val contactId = _state.value.activeContactId ?: return
        // Stored on the contact; sendText reads it for each later message, and messages already
        // sent keep their old expiry.
        contactsRepo.setDisappearingTtl(contactId, ttlSec)
    }

    /**
     * Gathers starred messages from every contact's in-memory runtime, skipping runtimes whose
     * contact is gone, newest first. Only messages loaded into memory are included.
     */
    fun starredMessages(): List<StarredMessage> =
        runtimes.flatMap { (contactId, rt) ->
            val contact = contactsRepo.find(contactId) ?: return@flatMap emptyList()
            rt.chat.filter { it.starred }.map { StarredMessage(it, contactId, contact.displayName) }
        }.sortedByDescending { it.message.timestamp }

    fun createGroup(name: String, memberIds: List<String>): Group =
        groupsRepo.create(name, memberIds)

    fun deleteGroup(id: String) { groupsRepo.remove(id) }

    /**
     * Only the active chat receives the broadcast, and only when it is a member of the group; the
     * text goes out as an ordinary message prefixed with the group name in brackets.
     */
    fun broadcastToGroup(groupId: String, text: String) {
        val group = groupsRepo.find(groupId) ?: return
        val myActive = _state.value.activeContactId ?: return
        // Only the active chat is sent to, and only if it is a group member.
        if (myActive in group.memberContactIds) sendText("[${group.name}] $text")
    }

    // ── VOICE NOTES ────────────────────────────────────────────────

    fun startVoiceRecording() {
        // A second start while recording is ignored.
        if (voiceRecorder != null) return
        voiceRecorder = VoiceNoteRecorder(getApplication()).also { it.start() }
    }

    fun stopAndSendVoiceNote() {
        // The recorder is cleared before stopping, so a new recording can start even if this send
        // returns early. A null result from stop sends nothing.
        val rec = voiceRecorder ?: return
        voiceRecorder = null
        val note = rec.stop() ?: return
        // The recording is already stopped here, so without an active session the note is dropped.
        val session = activeSession() ?: return
        val netXport = transport
        val contactId = _state.value.activeContactId ?: return
        viewModelScope.launch {
            val payload = note.packetBody
            // A local copy of the audio for the chat entry, as the receive side keeps one.
            val audioBytes = com.jalrafen.messenger.audio.decodeVoiceNoteBody(payload)?.second ?: ByteArray(0)
            val file = java.io.File(getApplication<Application>().cacheDir, "vn_sent_${System.currentTimeMillis()}.m4a")
            file.writeBytes(audioBytes)
            // The relay is looked up at send time, while the transport was captured when the
            // method was called.
            val wire = session.encrypt(packPayload(PacketKind.VOICE_NOTE, payload))
            netXport?.send(wire)
            activeRelay()?.send(wire)
            // Voice notes get an id of milliseconds times 1000 with no offset, and counter 0 and
            // no cipher name, unlike text messages.
            mutateRuntime(contactId) { rt ->
                rt.copy(chat = rt.chat + ChatMessage(
                    id = System.currentTimeMillis() * 1000,
                    text = "🎤 hlasová zpráva",
                    outbound = true,
                    cipherName = null,
                    timestamp = System.currentTimeMillis(),
                    counter = 0,
                    mediaPath = file.absolutePath,
                    voiceDurationMs = note.durationMs,
                    mediaSize = audioBytes.size,
                    mimeType = "audio/mp4",
                    kind = MessageKind.VOICE_NOTE,
                ))
            }
            contactsRepo.touch(contactId)
        }
    }

    fun cancelVoiceRecording() {
        voiceRecorder?.cancel(); voiceRecorder = null
    }

    /**
     * Any earlier player is released first, so only one note plays. A missing file ends the call
     * after that release.
     */
    fun playVoiceNote(path: String) {
        voicePlayer?.release()
        val bytes = java.io.File(path).takeIf { it.exists() }?.readBytes() ?: return
        voicePlayer = com.jalrafen.messenger.audio.VoiceNotePlayer(getApplication()).apply {
            play(bytes)
        }
    }

    fun stopVoicePlayback() {
        voicePlayer?.release(); voicePlayer = null
    }

    // ── MEDIA ─────────────────────────────────────────────────────

    fun sendImage(bytes: ByteArray, mime: String, name: String? = null) {
        // prepareMedia splits the bytes into a manifest and its chunks. The manifest is sent first
        // because the receiver builds its assembler from the manifest and drops chunks that have
        // no assembler.
        val session = activeSession() ?: return
        val netXport = transport
        val contactId = _state.value.activeContactId ?: return
        val (manifest, chunks) = com.jalrafen.messenger.protocol.prepareMedia(bytes, mime, name)
        viewModelScope.launch {
            // 1) Send manifest
            val manifestWire = session.encrypt(packPayload(
                PacketKind.MEDIA_MANIFEST,
                com.jalrafen.messenger.protocol.encodeMediaManifest(manifest)
            ))
            // Each packet is encrypted in order on the one session, so the manifest always takes
            // the earlier key before any chunk.
            netXport?.send(manifestWire)
            activeRelay()?.send(manifestWire)
            // 2) Send chunks
            chunks.forEach { chunk ->
                val w = session.encrypt(packPayload(
                    PacketKind.MEDIA_CHUNK,
                    com.jalrafen.messenger.protocol.encodeMediaChunk(manifest.id, chunk.index, chunk.bytes)
                ))
                netXport?.send(w)
                activeRelay()?.send(w)
            }
            // The local chat entry has no mediaPath; only the size and MIME type of the image are
            // kept.
            mutateRuntime(contactId) { rt ->
                rt.copy(chat = rt.chat + ChatMessage(
                    id = System.currentTimeMillis() * 1000,
                    text = "📷 obrázek", outbound = true,
                    cipherName = null,
                    timestamp = System.currentTimeMillis(),
                    counter = 0,
                    mimeType = mime,
                    mediaSize = bytes.size,
                    kind = MessageKind.IMAGE,
                ))
            }
            contactsRepo.touch(contactId)
        }
    }

    fun sendDocument(bytes: ByteArray, mime: String, name: String) {
        // Same manifest-then-chunks sequence as sendImage; the chat entry shows the file name.
        val session = activeSession() ?: return
        val netXport = transport
        val contactId = _state.value.activeContactId ?: return
        val (manifest, chunks) = com.jalrafen.messenger.protocol.prepareMedia(bytes, mime, name)
        viewModelScope.launch {
            val manifestWire = session.encrypt(packPayload(
                PacketKind.MEDIA_MANIFEST,
                com.jalrafen.messenger.protocol.encodeMediaManifest(manifest)
            ))
            // The relay is looked up again for every packet, so a relay replaced mid-transfer
            // receives the remaining packets.
            netXport?.send(manifestWire); activeRelay()?.send(manifestWire)
            chunks.forEach { chunk ->
                val w = session.encrypt(packPayload(
                    PacketKind.MEDIA_CHUNK,
                    com.jalrafen.messenger.protocol.encodeMediaChunk(manifest.id, chunk.index, chunk.bytes)
                ))
                netXport?.send(w); activeRelay()?.send(w)
            }
            mutateRuntime(contactId) { rt ->
                rt.copy(chat = rt.chat + ChatMessage(
                    id = System.currentTimeMillis() * 1000,
                    text = "📄 $name",
                    outbound = true,
                    cipherName = null,
                    timestamp = System.currentTimeMillis(),
                    counter = 0,
                    mimeType = mime,
                    mediaSize = bytes.size,
                    kind = MessageKind.DOCUMENT,
                ))
            }
            contactsRepo.touch(contactId)
        }
    }

    fun sendVideo(bytes: ByteArray, mime: String, name: String) {
        // Same manifest-then-chunks sequence as sendImage and sendDocument, with a video chat
        // entry.
        val session = activeSession() ?: return
        val netXport = transport
        val contactId = _state.value.activeContactId ?: return
        val (manifest, chunks) = com.jalrafen.messenger.protocol.prepareMedia(bytes, mime, name)
        viewModelScope.launch {
            val manifestWire = session.encrypt(packPayload(
                PacketKind.MEDIA_MANIFEST,
                com.jalrafen.messenger.protocol.encodeMediaManifest(manifest)
            ))
            netXport?.send(manifestWire); activeRelay()?.send(manifestWire)
            chunks.forEach { chunk ->
                val w = session.encrypt(packPayload(
                    PacketKind.MEDIA_CHUNK,
                    com.jalrafen.messenger.protocol.encodeMediaChunk(manifest.id, chunk.index, chunk.bytes)
                ))
                netXport?.send(w); activeRelay()?.send(w)
            }
            mutateRuntime(contactId) { rt ->
                rt.copy(chat = rt.chat + ChatMessage(
                    id = System.currentTimeMillis() * 1000,
                    text = "🎬 $name",
                    outbound = true,
                    cipherName = null,
                    timestamp = System.currentTimeMillis(),
                    counter = 0,
                    mimeType = mime,
                    mediaSize = bytes.size,
                    kind = MessageKind.VIDEO,
                ))
            }
            contactsRepo.touch(contactId)
        }
    }

    /**
     * Checks substrings in order and returns the first match: "image/jpeg" gives ".jpg",
     * "video/mp4" and "audio/mp4" give ".mp4", and a Word processing MIME type gives ".docx".
     * Anything unmatched gives ".bin".
     */
    internal fun mimeToExt(mime: String): String = when {
        "pdf" in mime -> ".pdf"
        "png" in mime -> ".png"
        "jpeg" in mime || "jpg" in mime -> ".jpg"
        "webp" in mime -> ".webp"
        "mp4" in mime -> ".mp4"
        "webm" in mime -> ".webm"
        "3gpp" in mime || "3gp" in mime -> ".3gp"
        "msword" in mime || "wordprocessing" in mime -> ".docx"
        "spreadsheet" in mime || "excel" in mime -> ".xlsx"
        "text/plain" in mime -> ".txt"
        else -> ".bin"
    }

    private fun onMediaReceived(contactId: String, manifest: MediaManifest, bytes: ByteArray, cipherName: String, counter: Int) {
        // Anything that is neither image/ nor video/ counts as a document, including audio MIME
        // types.
        val isVideo = manifest.mime.startsWith("video/")
        val isDocument = !manifest.mime.startsWith("image/") && !isVideo
        val ext = mimeToExt(manifest.mime)
        val prefix = when {
            isVideo -> "vid_recv"
            isDocument -> "doc_recv"
            else -> "img_recv"
        }
        // The file is named by prefix, manifest id and extension, so a second file with the same
        // manifest id overwrites the first.
        val file = java.io.File(getApplication<Application>().cacheDir, "${prefix}_${manifest.id}$ext")
        file.writeBytes(bytes)
        // Milliseconds times 1000 plus the current chat size, a local id that is not shared with
        // the sender.
        val msgId = System.currentTimeMillis() * 1000 + (runtimes[contactId]?.chat?.size ?: 0)
        val kind = when {
            isVideo -> MessageKind.VIDEO
            isDocument -> MessageKind.DOCUMENT
            else -> MessageKind.IMAGE
        }
        // Documents show their name, or the MIME type if there is none; images and videos both
        // show the fixed text "image".
        val filename = if (isDocument) manifest.name ?: manifest.mime else "image"
        mutateRuntime(contactId) { rt ->
            rt.copy(chat = rt.chat + ChatMessage(
                id = msgId, text = filename, outbound = false, cipherName = cipherName,
                timestamp = System.currentTimeMillis(), counter = counter,
                mediaPath = file.absolutePath,
                mediaSize = manifest.totalBytes,
                mimeType = manifest.mime,
                mediaName = manifest.name,
                kind = kind,
            ))
        }
    }

    /** Reveal a view-once message (first access); it expires 10s later. */
    fun revealViewOnce(messageId: Long) {
        // Only a view-once message not yet revealed changes, so repeated reveals do not push its
        // expiry back. The 10 s deadline is enforced by sweepExpired.
        val contactId = _state.value.activeContactId ?: return
        mutateRuntime(contactId) { rt ->
            rt.copy(chat = rt.chat.map { m ->
                if (m.id == messageId && m.viewOnce && !m.viewOnceRevealed) {
                    m.copy(viewOnceRevealed = true, expiresAt = System.currentTimeMillis() + 10_000)
                } else m
            })
        }
    }

    /** Called periodically to drop expired disappearing messages from memory and the database. */
    fun sweepExpired() {
        // One timestamp is used for both the memory filter and the database delete, so both apply
        // the same cutoff.
        val now = System.currentTimeMillis()
        // Iterates a copy of the keys because mutateRuntime writes to runtimes during the loop.
        runtimes.keys.toList().forEach { contactId ->
            val rt = runtimes[contactId] ?: return@forEach
            // expiresAt 0 means never; a message is dropped once its expiresAt is at or before
            // now.
            val filtered = rt.chat.filter { it.expiresAt == 0L || it.expiresAt > now }
            // mutateRuntime runs only when something expired, so quiet runtimes do not publish a
            // new state every 2 s.
            if (filtered.size != rt.chat.size) {
                mutateRuntime(contactId) { it.copy(chat = filtered) }
            }
        }
        // The database delete runs on every sweep, even when nothing expired in memory, so stored
        // rows of chats not loaded into memory also expire.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { msgDao.deleteExpired(now) }
        }
    }

    /** Start a reply to a message — sets replyingToId and replyingToText. */
    fun startReply(messageId: Long) {
        val contactId = _state.value.activeContactId ?: return
        val runtime = runtimes[contactId] ?: return
        // The target's current text is copied, so later edits to that message do not change the
        // quoted text.
        val target = runtime.chat.firstOrNull { it.id == messageId } ?: return
        mutateRuntime(contactId) { rt ->
            rt.copy(
                replyingToId = target.id,
                replyingToText = target.text,
            )
        }
    }

    fun cancelReply() {
        val contactId = _state.value.activeContactId ?: return
        mutateRuntime(contactId) { rt ->
            rt.copy(replyingToId = null, replyingToText = null)
        }
    }

    /** Set in-chat search query. */
    fun setSearchQuery(q: String) {
        val contactId = _state.value.activeContactId ?: return
        // The query is kept per contact in its runtime, so each chat keeps its own search.
        mutateRuntime(contactId) { rt -> rt.copy(searchQuery = q) }
    }

    /** Send a typing indicator. Throttled to once per 3s. */
    fun sendTypingStart() {
        val now = System.currentTimeMillis()
        // A 3 s throttle: with calls at 0, 2000 and 3500 ms, the first and last are sent. The
        // field starts at 0, so the first call always sends.
        if (now - lastTypingSentAt < 3_000) return
        lastTypingSentAt = now
        sendControl(ControlPayload(ControlType.TYPING_START))
    }
    private var lastTypingSentAt = 0L

    /** Generic helper for sending a control packet to a contact (the active one by default). */
    internal fun sendControl(ctrl: ControlPayload, contactId: String? = _state.value.activeContactId) {
        // Without a contact, or without a session for it, the packet is dropped.
        val cid = contactId ?: return
        val session = sessions[cid] ?: return
        // The UDP transport only points at the active contact's peer, so other contacts' packets
        // use their relay only.
        val viaTransport = cid == _state.value.activeContactId
        // Encrypted at once, so control packets take the session's keys in the order they are made.
        // Once onCleared has cancelled the scope, the packet is sent at once on the calling thread.
        val bytes = packPayload(PacketKind.CONTROL, encodeControlPayload(ctrl))
        session.encrypt(bytes).also { wire ->
            viewModelScope.launch(start = if (viewModelScope.isActive) CoroutineStart.DEFAULT else CoroutineStart.UNDISPATCHED) {
                if (viaTransport) transport?.send(wire)
                // The relay is looked up when the coroutine runs, so a relay replaced in the
                // meantime still receives the packet.
                relays[cid]?.send(wire)
            }
        }
    }

    /** Initiate a call — sends CALL_OFFER and rings until answered or 30s pass. */
    fun startCall() {
        val cid = _state.value.activeContactId ?: return
        // No new offer while audio is streaming.
        if (audio?.isActive == true) return
        sendControl(ControlPayload(ControlType.CALL_OFFER))
        // After the offer, outgoingRinging is shown until CALL_ACCEPT, CALL_DECLINE, stopCall or
        // the 30 s timeout below.
        mutateRuntime(cid) { it.copy(outgoingRinging = true) }
        // Auto-expire ringing after 30s if no answer
        viewModelScope.launch {
            kotlinx.coroutines.delay(30_000)
            val rt = runtimes[cid]
            // Cleared only if it is still ringing and no call started; an accepted or declined
            // call is left alone.
            if (rt?.outgoingRinging == true && rt.callActive == false) {
                mutateRuntime(cid) { it.copy(outgoingRinging = false) }
            }
        }
    }

    /** Accept an incoming call — stop ringing, start audio streaming. */
    fun acceptCall() {
        val cid = _state.value.activeContactId ?: return
        // The accept is sent before our audio starts, and the peer starts its own stream when it
        // receives it.
        sendControl(ControlPayload(ControlType.CALL_ACCEPT))
        beginAudioStream()
        mutateRuntime(cid) { it.copy(incomingRinging = false, callActive = true) }
    }

    fun declineCall() {
        val cid = _state.value.activeContactId ?: return
        sendControl(ControlPayload(ControlType.CALL_DECLINE))
        mutateRuntime(cid) { it.copy(incomingRinging = false) }
    }

    fun stopCall() {
        val cid = _state.value.activeContactId ?: return
        // Sent whenever a chat is active, even with no call running, because closeActiveChat,
        // leaveChatKeepConnection and onCleared all call this.
        sendControl(ControlPayload(ControlType.CALL_HANGUP))
        // The hangup is sent before audio stops. sendControl encrypts it at once, with the session
        // as it is at this moment.
        audio?.stop(); audio = null
        mutateRuntime(cid) { it.copy(callActive = false, outgoingRinging = false, incomingRinging = false) }
    }

    private fun beginAudioStream() {
        // Session and transport are captured once, so the whole call uses them even if another
        // contact becomes active.
        val session = activeSession() ?: return
        val netXport = transport
        val contactId = _state.value.activeContactId ?: return
        // Each captured PCM frame is packed as AUDIO, encrypted and sent on both paths, and the
        // outgoing frame counter is raised. A failing frame reports an error but does not stop the
        // stream.
        audio = AudioStreamer(
            onPcm = { pcm ->
                try {
                    val pkt = packPayload(PacketKind.AUDIO, pcm)
                    session.encrypt(pkt).also { wire ->
                        netXport?.send(wire)
                        activeRelay()?.send(wire)
                    }
                    mutateRuntime(contactId) { it.copy(audioFramesOut = it.audioFramesOut + 1) }
                } catch (t: Throwable) { _state.update { it.copy(pairError = "audio-send: ${t.message}") } }
            },
            onError = { t -> _state.update { it.copy(pairError = "audio: ${t.message}") } },
        ).also { it.start() }
    }

    // ── INCOMING PACKET ────────────────────────────────────────────

    private fun onPacketReceived(contactId: String, wire: ByteArray) {
        // Packets for a contact without a session are dropped before decryption.
        val session = sessions[contactId] ?: return
        try {
            // Decryption failures come back as SecurityException and land in the classifier below;
            // the result carries the plaintext, the cipher name and the message counter.
            val decrypted = session.decrypt(wire)
            val payload = unpackPayload(decrypted.plaintext)

            when (payload.kind) {
                PacketKind.TEXT -> {
                    // Text messages keep the sender's id, so the DELIVERY_RECEIPT below and any
                    // later edit, reaction or delete match the message on both sides.
                    val tp = decodeTextPayload(payload.body)
                    val stats = session.stats()
                    val contact = contactsRepo.find(contactId)
                    val nowMs = System.currentTimeMillis()
                    // The expiry is counted from arrival: with ttlSec 60 it is now + 60 000 ms,
                    // whenever the sender sent it.
                    val ttlMs = if (tp.ttlSec > 0) nowMs + tp.ttlSec * 1000L else 0L
                    mutateRuntime(contactId) { rt ->
                        val newCounts = rt.cipherUsage.toMutableMap().apply {
                            put(decrypted.cipherName, (get(decrypted.cipherName) ?: 0) + 1)
                        }
                        rt.copy(
                            chat = rt.chat + ChatMessage(
                                id = tp.id, text = tp.text, outbound = false,
                                cipherName = decrypted.cipherName, timestamp = nowMs,
                                counter = decrypted.counter, replyToId = tp.replyToId,
                                replyToText = tp.replyToText,
                                expiresAt = ttlMs,
                                viewOnce = tp.viewOnce,
                            ),
                            rxCounter = stats.recvCounter,
                            lastCipher = decrypted.cipherName,
                            cipherUsage = newCounts,
                            peerIsTyping = false,
                        )
                    }
                    contactsRepo.touch(contactId)
                    // Send delivery receipt back to peer so they see ✓✓
                    sendControl(
                        ControlPayload(ControlType.DELIVERY_RECEIPT, targetId = tp.id),
                        contactId = contactId,
                    )
                    // System notification for known contacts
                    if (contact != null) {
                        // The receipt goes to this contact explicitly, so it still travels over
                        // its relay when another chat is active. Only contacts in the repository
                        // produce a system notification.
                        com.jalrafen.messenger.ui.Notifications.showIncomingMessage(
                            getApplication(), contact.displayName, tp.text, contactId
                        )
                    }
                }
                PacketKind.AUDIO -> {
                    // Frames are played only while a call's AudioStreamer exists, but the incoming
                    // frame counter is raised for every frame.
                    audio?.receiveFrame(payload.body)
                    mutateRuntime(contactId) { rt -> rt.copy(audioFramesIn = rt.audioFramesIn + 1) }
                }
                PacketKind.CONTROL -> {
                    // A control body that cannot be decoded is dropped.
                    val ctrl = decodeControlPayload(payload.body) ?: return
                    handleControl(contactId, ctrl)
                }
                PacketKind.HEARTBEAT -> { /* no-op */ }
                PacketKind.VOICE_NOTE -> {
                    // A body that cannot be parsed is dropped. Received notes are written to the
                    // cache as files named by arrival milliseconds.
                    val parsed = com.jalrafen.messenger.audio.decodeVoiceNoteBody(payload.body) ?: return
                    val (durationMs, bytes) = parsed
                    val file = java.io.File(getApplication<Application>().cacheDir, "vn_recv_${System.currentTimeMillis()}.m4a")
                    file.writeBytes(bytes)
                    // A local id, the same scheme as received media.
                    val msgId = System.currentTimeMillis() * 1000 + (runtimes[contactId]?.chat?.size ?: 0)
                    mutateRuntime(contactId) { rt ->
                        rt.copy(chat = rt.chat + ChatMessage(
                            id = msgId,
                            text = "🎤 hlasová zpráva",
                            outbound = false,
                            cipherName = decrypted.cipherName,
                            timestamp = System.currentTimeMillis(),
                            counter = decrypted.counter,
                            mediaPath = file.absolutePath,
                            voiceDurationMs = durationMs,
                            mediaSize = bytes.size,
                            kind = MessageKind.VOICE_NOTE,
                        ),
                        rxCounter = session.stats().recvCounter,
                        )
                    }
                    contactsRepo.touch(contactId)
                }
                PacketKind.MEDIA_MANIFEST -> {
                    val m = com.jalrafen.messenger.protocol.decodeMediaManifest(payload.body) ?: return
                    // One assembler per media id and contact. A repeated manifest with the same id
                    // replaces the assembler and discards the chunks gathered so far.
                    assemblers.getOrPut(contactId) { mutableMapOf() }[m.id] =
                        com.jalrafen.messenger.protocol.MediaAssembler(m)
                }
                PacketKind.MEDIA_CHUNK -> {
                    val c = com.jalrafen.messenger.protocol.decodeMediaChunk(payload.body) ?: return
                    val contactAssemblers = assemblers[contactId] ?: return
                    // Chunks without a known assembler are dropped, which is why senders put the
                    // manifest first.
                    val assembler = contactAssemblers[c.mediaId] ?: return
                    assembler.addChunk(c.index, c.data)
                    // When all chunks are in, the assembler is removed even if finalize returns
                    // null, so a failed assembly shows no message and frees its slot. The chat
                    // entry takes the cipher name and counter of the last chunk.
                    if (assembler.isComplete) {
                        val finalBytes = assembler.finalize()
                        contactAssemblers.remove(c.mediaId)
                        if (finalBytes != null) {
                            onMediaReceived(contactId, assembler.manifest, finalBytes, decrypted.cipherName, decrypted.counter)
                        }
                    }
                }
            }
        } catch (se: SecurityException) {
            // Classified by substrings of the exception message, in order: "replay detected" gives
            // out_of_order, "too many skipped keys" gives skip_limit. A message containing both
            // "replay" and "version" counts as out_of_order because that check comes first.
            val msg = se.message ?: "decrypt failed"
            val classified = when {
                msg.contains("replay") || msg.contains("out-of-order") -> "out_of_order"
                msg.contains("too many skipped") -> "skip_limit"
                msg.contains("version") -> "version_mismatch"
                else -> "decrypt_failed"
            }

            // A copy that arrives by both paths is normal, so only other failures count as attacks.
            val isReplay = classified == "out_of_order"
            // Each failure is logged as a WARN entry and the log keeps its last 60 entries.
            // Replays only raise the replay counter; every other class raises tamper attempts,
            // records the time and lifts the threat level to at least YELLOW.
            mutateRuntime(contactId) { rt ->
                rt.copy(
                    securityLog = (rt.securityLog + SecurityLogEntry(classified, msg, System.currentTimeMillis(), SecurityLogEntry.Severity.WARN)).takeLast(60),
                    replayAttempts = rt.replayAttempts + (if (isReplay) 1 else 0),
                    tamperAttempts = rt.tamperAttempts + (if (isReplay) 0 else 1),
                    recentAttacks = if (isReplay) rt.recentAttacks else (rt.recentAttacks + System.currentTimeMillis()).takeLast(60),
                    threatLevel = if (isReplay) rt.threatLevel else maxOf(rt.threatLevel, ThreatLevel.YELLOW),
                )
            }
            val rt = runtimes[contactId]
            // Reads the runtime after the update. A non-replay failure starts one rekey unless one
            // is already pending; the count passed is tamper plus replay attempts.
            if (!isReplay && rt != null && !rt.rekeyPending) initiateAutoRekey(contactId, classified, rt.tamperAttempts + rt.replayAttempts)
        } catch (t: Throwable) {
            // Any other failure, such as a malformed payload, only adds a format_error entry;
            // counters, threat level and rekeying are left alone.
            mutateRuntime(contactId) { rt ->
                rt.copy(securityLog = (rt.securityLog + SecurityLogEntry(
                    kind = "format_error",
                    detail = t.message ?: "decode failure",
                    timestampMillis = System.currentTimeMillis(),
                    severity = SecurityLogEntry.Severity.WARN,
                )).takeLast(60))
            }
        }
    }

    private fun handleControl(contactId: String, ctrl: ControlPayload) {
        when (ctrl.type) {
            ControlType.TYPING_START -> {
                // Each TYPING_START moves the deadline to now + 6 s, and each launches its own
                // check. With starts at 0 and 4000 ms, the 6000 ms check sees a deadline of 10 000
                // and keeps the flag, and the 10 000 ms check clears it.
                mutateRuntime(contactId) { rt ->
                    rt.copy(
                        peerIsTyping = true,
                        peerTypingExpiresAt = System.currentTimeMillis() + 6_000,
                    )
                }
                // Auto-hide after 6s unless refreshed by another TYPING_START
                viewModelScope.launch {
                    kotlinx.coroutines.delay(6_000)
                    mutateRuntime(contactId) { rt ->
                        if (System.currentTimeMillis() >= rt.peerTypingExpiresAt) {
                            rt.copy(peerIsTyping = false)
                        } else rt
                    }
                }
            }
            // An explicit stop hides the indicator at once.
            ControlType.TYPING_STOP -> mutateRuntime(contactId) { it.copy(peerIsTyping = false) }
            // Only our own outbound messages can be marked delivered, so an id that matches an
            // inbound message is ignored.
            ControlType.DELIVERY_RECEIPT -> {
                val targetId = ctrl.targetId ?: return
                mutateRuntime(contactId) { rt ->
                    rt.copy(chat = rt.chat.map { if (it.id == targetId && it.outbound) it.copy(delivered = true) else it })
                }
            }
            // Marks exactly one message, the id markAllRead sent; earlier outbound messages keep
            // their flags.
            ControlType.READ_RECEIPT -> {
                val targetId = ctrl.targetId ?: return
                mutateRuntime(contactId) { rt ->
                    rt.copy(chat = rt.chat.map { if (it.id == targetId && it.outbound) it.copy(delivered = true, read = true) else it })
                }
            }
            // Matches inbound and outbound messages alike; the message is kept but marked revoked.
            ControlType.DELETE_MESSAGE -> {
                val targetId = ctrl.targetId ?: return
                mutateRuntime(contactId) { rt ->
                    rt.copy(chat = rt.chat.map {
                        if (it.id == targetId) it.copy(revoked = true) else it
                    })
                }
            }
            ControlType.EDIT_MESSAGE -> {
                val targetId = ctrl.targetId ?: return
                val newText = ctrl.text ?: return
                // Unlike editMessage, there is no editable() check on this side; any message with
                // the id takes the new text.
                mutateRuntime(contactId) { rt ->
                    rt.copy(chat = rt.chat.map {
                        if (it.id == targetId) it.copy(text = newText, edited = true) else it
                    })
                }
            }
            ControlType.REACTION -> {
                val targetId = ctrl.targetId ?: return
                val emoji = ctrl.text ?: return
                // Mirror of toggleReaction: the peer's toggle adds or removes "peer" in the
                // emoji's set, and an empty set removes the emoji.
                mutateRuntime(contactId) { rt ->
                    rt.copy(chat = rt.chat.map { m ->
                        if (m.id == targetId) {
                            val current = m.reactions[emoji].orEmpty()
                            val now = if ("peer" in current) current - "peer" else current + "peer"
                            val newMap = m.reactions.toMutableMap().apply {
                                if (now.isEmpty()) remove(emoji) else put(emoji, now)
                            }
                            m.copy(reactions = newMap)
                        } else m
                    })
                }
            }
            ControlType.REKEY_REQUEST -> handleRekeyRequest(contactId, ctrl)
            ControlType.REKEY_ACK -> handleRekeyAck(contactId, ctrl)
            // An offer sets incomingRinging until acceptCall, declineCall or a hangup clears it,
            // and shows an alert notification.
            ControlType.CALL_OFFER -> {
                mutateRuntime(contactId) { it.copy(incomingRinging = true) }
                Notifications.showSecurityAlert(getApplication(), "Prichozi hovor", contactId)
                // Vibrate
                try {
                    val vib = getApplication<Application>().getSystemService(android.content.Context.VIBRATOR_SERVICE) as? android.os.Vibrator
                    // Waits 0 ms, then three 500 ms pulses with 200 ms gaps; -1 plays the pattern
                    // once. Devices without a vibrator, or a failing call, are ignored.
                    vib?.vibrate(android.os.VibrationEffect.createWaveform(longArrayOf(0, 500, 200, 500, 200, 500), -1))
                } catch (_: Throwable) {}
            }
            // On the offering side this is where audio starts, matching acceptCall on the
            // answering side.
            ControlType.CALL_ACCEPT -> {
                // Peer accepted our offer → start streaming
                beginAudioStream()
                mutateRuntime(contactId) { it.copy(callActive = true, outgoingRinging = false) }
            }
            ControlType.CALL_DECLINE -> mutateRuntime(contactId) { it.copy(outgoingRinging = false) }
            ControlType.CALL_HANGUP -> {
                // The remote hangup stops local audio without sending anything back.
                audio?.stop(); audio = null
                mutateRuntime(contactId) { it.copy(callActive = false, incomingRinging = false) }
            }
        }
    }

    /** Send a read receipt for the newest inbound message in the active chat. */
    fun markAllRead() {
        val contactId = _state.value.activeContactId ?: return
        // Collects every inbound message, read or not. The newest by id is chosen, which for text
        // messages is the sender's millisecond-based id.
        val unread = runtimes[contactId]?.chat?.filter { !it.outbound } ?: return
        if (unread.isEmpty()) return
        val lastId = unread.maxOf { it.id }
        sendControl(ControlPayload(ControlType.READ_RECEIPT, targetId = lastId))
    }

    /** Start a rekey exchange with a contact after an attack was detected. */
    private fun initiateAutoRekey(contactId: String, attackKind: String, attackCount: Int) {
        // Without a session for the contact there is nothing to rekey.
        val session = sessions[contactId] ?: return
        val netXport = transport
        // rekeyPending is set before the coroutine starts, so further failures arriving meanwhile
        // do not start a second exchange. It is cleared when the ACK is handled or when handling
        // it fails.
        mutateRuntime(contactId) { it.copy(rekeyPending = true) }
        viewModelScope.launch {
            // The session makes a new key pair and returns its public half, which goes to the peer
            // as newDhPub together with the failure class and the count.
            val newPub = session.initiateRekey()
            val request = ControlPayload(
                type = ControlType.REKEY_REQUEST,
                text = JSONObject().apply {
                    put("newDhPub", newPub.toHex())
                    put("reason", attackKind)
                    put("count", attackCount)
                }.toString(),
            )
            // Sent only to this contact; the peer answers through handleRekeyRequest with a
            // REKEY_ACK.
            sendControl(request, contactId)
        }
    }

    /** Peer wants to rekey with us. Respond with our own pub, complete, ACK. */
    private fun handleRekeyRequest(contactId: String, ctrl: ControlPayload) {
        val session = sessions[contactId] ?: return
        // Missing or unparseable JSON ends the request silently, as does a newDhPub that is not
        // exactly 64 characters.
        val json = runCatching { org.json.JSONObject(ctrl.text ?: "{}") }.getOrNull() ?: return
        val newKeyHex = json.optString("newDhPub", "")
        val reason = json.optString("reason", "unknown")
        val attackCount = json.optInt("count", 0)
        if (newKeyHex.length != 64) return
        val newPeerPub = newKeyHex.hexToBytes()

        try {
            // We are the responder here. Our new key pair is made first, so that the ACK carrying
            // its public key goes out under the old chain, which the peer still reads; the rekey
            // completes after it.
            val newPub = session.initiateRekey()
            // Two lowercase hex digits per byte, so a 32-byte key gives the 64 characters that
            // handleRekeyAck on the other side requires.
            val newPubHex = newPub.joinToString("") { "%02x".format(it) }
            val ackCtrl = ControlPayload(
                type = ControlType.REKEY_ACK,
                text = org.json.JSONObject().apply { put("newDhPub", newPubHex) }.toString(),
            )
            sendControl(ackCtrl, contactId)
            session.completeRekey(newPeerPub, weInitiated = true)
            // The safety number is read after completeRekey, so it reflects the new keys. The
            // threat level goes to RED, and an alert naming the peer's reason and count is stored
            // for the banner.
            mutateRuntime(contactId) { rt ->
                val newSn = session.safetyNumber()
                rt.copy(
                    safetyNumber = newSn,
                    threatLevel = ThreatLevel.RED,
                    rekeyCount = rt.rekeyCount + 1,
                    lastSecurityAlert = SecurityAlert(
                        title = "Sifrovani obnoveno",
                        details = "Protejsek detekoval bezpecnostni hrozbu ($reason, $attackCount utoku). Sifrovani bylo automaticky obnoveno.",
                        attackKind = reason,
                        attackCount = attackCount,
                        newSafetyNumber = newSn,
                    ),
                    securityLog = (rt.securityLog + SecurityLogEntry(
                        kind = "rekey_completed",
                        detail = "Sifrovani obnoveno (peer-initiated, reason=$reason)",
                        timestampMillis = System.currentTimeMillis(),
                        severity = SecurityLogEntry.Severity.CRITICAL,
                    )).takeLast(60),
                )
            }
            Notifications.showSecurityAlert(getApplication(), "Sifrovani obnoveno",
                "Protejsek detekoval hrozbu — klic zmenen")
            Log.i("SECURITY", "REKEY completed (peer-initiated) for $contactId, gen=${session.rekeyGeneration}")
        } catch (t: Throwable) {
            // A failure is only logged; the runtime and safety number stay as they were.
            Log.e("SECURITY", "REKEY failed: ${t.message}")
        }
    }

    /** We sent REKEY_REQUEST and peer responded with their new pub. Complete it. */
    private fun handleRekeyAck(contactId: String, ctrl: ControlPayload) {
        val session = sessions[contactId] ?: return
        // Same parsing and 64-character check as handleRekeyRequest; bad input is dropped, and
        // rekeyPending stays set.
        val json = runCatching { org.json.JSONObject(ctrl.text ?: "{}") }.getOrNull() ?: return
        val newKeyHex = json.optString("newDhPub", "")
        if (newKeyHex.length != 64) return
        val newPeerPub = newKeyHex.hexToBytes()
        try {
            // Self-initiated + we got ACK → complete
            session.completeRekey(newPeerPub, weInitiated = true)
            // Clearing rekeyPending lets a later attack start another rekey. The alert's attack
            // count is the runtime's tamper plus replay total at this moment.
            mutateRuntime(contactId) { rt ->
                val newSn = session.safetyNumber()
                rt.copy(
                    safetyNumber = newSn,
                    threatLevel = ThreatLevel.RED,
                    rekeyPending = false,
                    rekeyCount = rt.rekeyCount + 1,
                    lastSecurityAlert = SecurityAlert(
                        title = "Sifrovani obnoveno",
                        details = "Po detekci utoku bylo sifrovani automaticky obnoveno. Overit novy Safety Number s protejskem.",
                        attackKind = "auto_rekey",
                        attackCount = rt.tamperAttempts + rt.replayAttempts,
                        newSafetyNumber = newSn,
                    ),
                    securityLog = (rt.securityLog + SecurityLogEntry(
                        kind = "rekey_completed",
                        detail = "Sifrovani obnoveno (self-initiated), gen=${session.rekeyGeneration}",
                        timestampMillis = System.currentTimeMillis(),
                        severity = SecurityLogEntry.Severity.CRITICAL,
                    )).takeLast(60),
                )
            }
            Notifications.showSecurityAlert(getApplication(), "Sifrovani obnoveno",
                "Klice zmeneny po detekci utoku")
            Log.i("SECURITY", "REKEY completed (self-initiated) for $contactId, gen=${session.rekeyGeneration}")
        } catch (t: Throwable) {
            // A failed completion is logged, and the pending flag is cleared below.
            Log.e("SECURITY", "REKEY ACK handling failed: ${t.message}")
            // Reset the rekey flag so we don't get stuck
            mutateRuntime(contactId) { it.copy(rekeyPending = false) }
        }
    }

    /** Dismiss the last security alert banner. */
    fun dismissSecurityAlert() {
        // Only the active chat's banner can be dismissed.
        val contactId = _state.value.activeContactId ?: return
        mutateRuntime(contactId) { it.copy(lastSecurityAlert = null) }
    }

    internal fun mutateRuntime(contactId: String, update: (ChatRuntime) -> ChatRuntime) {
        // A contact without a runtime gets a new, empty one, so updates for contacts not yet
        // opened still land.
        val current = runtimes[contactId] ?: ChatRuntime(contactId = contactId)
        val newRt = update(current)
        runtimes[contactId] = newRt
        // Only the active contact's runtime is copied into the state; other runtimes change only
        // in the map until they are shown.
        if (_state.value.activeContactId == contactId) {
            _state.update { it.copy(activeChat = newRt) }
        }

        // Async persist new chat messages to the database (best-effort, won't block UI).
        val seen = current.chat.map { it.id }.toSet()
        // New means an id that was not in the previous chat list. These rows are written on IO in
        // the background, and failures are swallowed.
        val newMessages = newRt.chat.filter { it.id !in seen }
        if (newMessages.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching {
                    msgDao.insertAll(newMessages.map { it.toEntity(contactId) })
                }
            }
        }
        // Also persist any already-seen messages that changed.
        val flagUpdates = newRt.chat.filter { m ->
            val prev = current.chat.firstOrNull { it.id == m.id }
            // A message whose id existed before but whose value differs (revoked, edited, starred,
            // receipts, reactions) is written again with the same insertAll call. Messages removed
            // from the list are not handled here; deleteMessage and sweepExpired delete their rows
            // themselves.
            prev != null && prev != m
        }
        if (flagUpdates.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching {
                    msgDao.insertAll(flagUpdates.map { it.toEntity(contactId) })
                }
            }
        }

        // Persist any newly appended security log entries to the security log store.
        val newEntries = newRt.securityLog.size - current.securityLog.size
        if (newEntries > 0) {
            newRt.securityLog.takeLast(newEntries).forEach { entry ->
                securityLogStore.append(
                    contactId, entry.kind, entry.detail, entry.severity.name,
                )
            }
        }

    }

    override fun onCleared() {
        super.onCleared()
        // The call ends first, while sessions still exist, so the hangup can still be encrypted.
        // Recording and playback stop next, then signaling, the transport and the relays close.
        stopCall()
        cancelVoiceRecording()
        stopVoicePlayback()
        signaling?.stop(); signaling = null
        transport?.close(); transport = null
        relays.values.forEach { it.disconnect() }
        relays.clear()
        // Sessions are wiped last, after nothing can send any more, and the receiver service stops
        // whatever contacts remain.
        sessions.values.forEach { it.wipe() }
        sessions.clear()
        UdpReceiverService.stop(getApplication())
    }
}
