/*
 * Keeps one process-wide Beacon session. It lazily builds a service container, stores caller state
 * (user, config, form, suggestions, session attributes), and turns each call into a BeaconCommand
 * held in a pending list guarded by the object's own lock. setBeaconId must run before
 * attachContext. attachContext runs on the main thread: it takes the shared web view, hooks up the
 * lifecycle observer and push bridge, and merges translations into the config. It then drains the
 * pending list into the web view and shows the bottom sheet. Web view lifecycle events are passed
 * on to every registered LifecycleCallback.
 */
package app.beacon.session

import android.content.Context
import android.os.Looper
import beacon.command.BeaconCommand
import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.domain.model.BeaconConfig
import com.melvinia.beacon.internal.domain.model.BeaconContactForm
import com.melvinia.beacon.internal.domain.model.BeaconRoute
import com.melvinia.beacon.internal.domain.model.BeaconUser
import com.melvinia.beacon.internal.presentation.extension.requireActivity
import com.melvinia.beacon.internal.presentation.webview.BeaconWebView
import com.melvinia.beacon.internal.presentation.webview.WebViewManager
import com.melvinia.beacon.internal.presentation.webview.WebViewPreparer
import app.container.AppComponents
import app.container.ServiceContainer
import app.device.TranslationLoader
import app.prefs.BeaconState
import app.prefs.UserPrefs
import app.push.PushSubscriptionHandler
import app.session.BeaconController
import app.sheet.BeaconBottomSheetHelper
import app.text.util.Logger
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Every read or write of pendingCommands happens inside synchronized(this), either directly or
 * through restoreCachedState's lock check, so callers on any thread can queue commands safely.
 */
internal object BeaconCoordinator : BeaconController {
    // Internal services
    private val containerLock = Any()
    /**
     * Volatile lets the double-checked locking in initDependencies publish the built container to
     * other threads.
     */
    @Volatile
    private var container: AppComponents? = null
    /**
     * The copy-on-write set lets listeners be added or removed while stateObserver is iterating,
     * without throwing. Adding the same listener twice keeps only one copy.
     */
    internal val listeners = CopyOnWriteArraySet<LifecycleCallback>()

    /**
     * Built on the first attachBridge call and reused by every later attach.
     */
    @Volatile
    private var pushSubscriptionHandler: PushSubscriptionHandler? = null

    // State management
    private val pendingCommands = mutableListOf<BeaconCommand>()

    // Internal configuration
    private var strictMainThread: Boolean = true
    /**
     * Reads go through container(), so using this before initDependencies throws
     * IllegalStateException.
     */
    private val stateStore: BeaconState
        get() = container().beaconState
    private val userPrefs: UserPrefs
        get() = container().userPrefs

    /**
     * Every stateStore and userPrefs read goes through this method, so all of them fail until
     * initDependencies has run.
     */
    internal fun container(): AppComponents {
        return container
            ?: throw IllegalStateException(
                "BeaconCoordinator not initialized. Call init(context) or initBeaconDependencies(context)."
            )
    }

    /** Initializes internal services for [context]. */
    internal fun initDependencies(context: Context) {
        // The unlocked check skips the lock once the container exists. The second check inside the
        // lock stops two racing threads from each building one. Only the application context is
        // handed to the container.
        if (container == null) {
            synchronized(containerLock) {
                if (container == null) {
                    container = ServiceContainer(context.applicationContext!!)
                }
            }
        }
    }

    internal fun setBeaconVisible(visible: Boolean) {
        stateStore.isBeaconVisible = visible
    }

    /**
     * Switching to a different id wipes web view data, the device id and the push-registration
     * flag. Setting the first id, or the same id again, keeps them. For example, stored "A" then
     * setBeaconId("B") wipes; setBeaconId("A") twice does not.
     */
    override fun setBeaconId(beaconId: String) {
        synchronized(this) {
            val current = stateStore.beaconId
            if (current != null && current != beaconId) {
                WebViewManager.clearWebViewData()
                userPrefs.clearDeviceId()
                userPrefs.isPushTokenRegistered = false
            }

            // This re-queues stored state before Init is added, and it must run while this lock is
            // held.
            restoreCachedState()

            stateStore.beaconId = beaconId

            val deviceId = userPrefs.deviceId

            // Init is upserted with the index of the first non-Reset command as its position, so
            // leading Reset commands stay ahead of it.
            CommandQueue.enqueueInit(pendingCommands, beaconId, deviceId)
        }
    }

    override fun attachContext(context: Context) {
        // Throws if called off the main thread or with no beacon id set; it also initializes
        // dependencies as a side effect.
        requireBeaconId(context)
        WebViewPreparer.prepare(context)
        val webView = WebViewManager.getOrCreateWebView(context)
        webView.addChatListener(stateObserver)

        // The observer and bridge are attached before any command is sent, so the web view's
        // earliest events reach them.
        attachBridge(webView)
        // Runs before draining, so a Config carrying translated labels goes out in the same batch.
        applyTranslations(context)
        // The queue is copied and cleared under the lock, but sent outside it. Commands queued
        // while sending wait for the next attach.
        val commands = synchronized(this) {
            val snapshot = pendingCommands.toList()
            pendingCommands.clear()
            snapshot
        }
        commands.forEach(webView::send)

        BeaconBottomSheetHelper.showSheet(context)
    }

    /**
     * Plain appends: each call adds another command, unlike Init, Identify and Config, which
     * replace an existing one of the same type.
     */
    override fun setRoute(route: BeaconRoute) {
        synchronized(this) {
            pendingCommands += BeaconCommand.Navigate(route)
        }
    }

    override fun search(query: String) {
        synchronized(this) {
            pendingCommands += BeaconCommand.Search(query)
        }
    }

    override fun openArticle(articleId: String) {
        synchronized(this) {
            pendingCommands += BeaconCommand.OpenArticle(articleId)
        }
    }

    override fun askQuestion(question: String) {
        // Blank input such as "  " throws IllegalArgumentException.
        require(question.isNotBlank()) {
            "Question cannot be blank when using askQuestion(). Use navigate(BeaconRoute.aiAnswers()) to open AI Answers without a pre-filled question."
        }
        synchronized(this) {
            pendingCommands += BeaconCommand.AskQuestion(question)
        }
    }

    override fun setSuggestedArticles(suggestions: List<BeaconArticleSuggestion>) {
        synchronized(this) {
            // Stored so restoreCachedState can replay it; each call still appends a new Suggest.
            stateStore.suggestions = suggestions
            pendingCommands += BeaconCommand.Suggest(suggestions)
        }
    }

    /**
     * Invalid emails are only logged and the user is dropped. A valid user is sanitized and, when
     * the stored user has the same email, merged with it. Non-null incoming fields win and null
     * ones keep stored values, and properties are merged with incoming keys overriding. Example:
     * stored {plan:free, tier:1}, name "Ann"; incoming {plan:pro}, name null gives {plan:pro,
     * tier:1}, name "Ann".
     */
    override fun setUser(user: BeaconUser) {
        synchronized(this) {
            val isValid = container().emailValidator.accept(user.email)

            if (isValid) {
                var transformed = container().userSanitizer.transform(user) as BeaconUser

                // If a current identity with the same email exists,
                // preserve existing fields the caller didn't explicitly set
                val current = getUser()
                if (current != null && current.email == transformed.email) {
                    transformed = transformed.copy(
                        customerProperties = current.customerProperties + transformed.customerProperties,
                        name = transformed.name ?: current.name,
                        company = transformed.company ?: current.company,
                        jobTitle = transformed.jobTitle ?: current.jobTitle,
                        avatar = transformed.avatar ?: current.avatar,
                        signature = transformed.signature ?: current.signature
                    )
                }

                // Store the transformed user (after merge)
                stateStore.user = transformed

                // Send the transformed user (after merge) to WebView
                CommandQueue.enqueueUser(pendingCommands, transformed)
            } else {
                Logger.warn("BeaconCoordinator", "Email '${user.email}' is invalid")
            }
        }
    }

    override fun addPreFilledForm(contactForm: BeaconContactForm) {
        synchronized(this) {
            // The form is stored even when its map is empty; Prefill is queued only for a
            // non-empty map.
            stateStore.contactForm = contactForm
            contactForm.toMap().takeIf { it.isNotEmpty() }?.let {
                pendingCommands += BeaconCommand.Prefill(it)
            }
        }
    }

    override fun setConfig(config: BeaconConfig) {
        synchronized(this) {
            // The config is always stored, but Config is upserted only when its map has entries.
            // applyTranslations also routes through here.
            stateStore.config = config
            val payload = config.toMap()
            if (payload.isNotEmpty()) {
                CommandQueue.enqueueConfig(pendingCommands, payload)
            }
        }
    }

    override fun contactFormReset() {
        synchronized(this) {
            // The appended Reset sits where a later Init is positioned after it.
            stateStore.resetContactForm()
            pendingCommands += BeaconCommand.Reset
        }
    }

    /**
     * Unlike clear, the device id and push flag in userPrefs are kept. The Logout payload always
     * sends persistDeviceId true, with endActiveChat taken from the caller.
     */
    override fun logoutUser(endActiveChat: Boolean) {
        synchronized(this) {
            stateStore.clearUserData()
            stateStore.clearActiveChatId()

            val payload = mapOf(
                "endActiveChat" to endActiveChat,
                "persistDeviceId" to true
            )

            pendingCommands += BeaconCommand.Logout(payload)
        }
    }

    override fun clear() {
        // Web view data is wiped before taking the lock. Stored state, the device id, the push
        // flag and the queue are then cleared together under it.
        WebViewManager.clearWebViewData()
        synchronized(this) {
            stateStore.clearAll()
            userPrefs.clearDeviceId()
            userPrefs.isPushTokenRegistered = false
            pendingCommands.clear()
        }
    }

    internal fun dismissSheet(context: Context) {
        BeaconBottomSheetHelper.dismissSheet(context.requireActivity())
    }

    // Dispatches a back navigation and runs [onClose] once the web view reports the change.
    override fun navigateBack(context: Context, onClose: () -> Unit) {
        // Throws IllegalStateException off the main thread before any web view work.
        checkMainThread()
        val webView = WebViewManager.getOrCreateWebView(context)
        // The listener removes itself on the first back-navigation answer, so onClose runs at most
        // once. If that first answer is not at the root, onClose never runs.
        webView.addChatListener(object : WebViewEventAdapter() {
            override fun onBackNavigation(atRoot: Boolean) {
                webView.removeChatListener(this)
                if (atRoot) {
                    dismissSheet(context)
                    onClose()
                }
            }
        })
        // The listener is registered before dispatch so an early answer is not missed.
        webView.send(BeaconCommand.NavigateBack)
    }

    override fun getBeaconId() = stateStore.beaconId

    override fun getDeviceId() = userPrefs.deviceId

    override fun getUser() = stateStore.user

    override fun addAttributes(properties: Map<String, String>) {
        // With no stored user the change is dropped. These attribute methods only update storage
        // and queue nothing; the lock keeps setUser and logoutUser from interleaving.
        synchronized(this) {
            val user = getUser() ?: return
            stateStore.user = user.copy(customerProperties = user.customerProperties + properties)
        }
    }

    /**
     * Removing a key that is absent stores an unchanged copy.
     */
    override fun removeAttribute(key: String) {
        synchronized(this) {
            val user = getUser() ?: return
            stateStore.user = user.copy(customerProperties = user.customerProperties - key)
        }
    }

    override fun clearAttributes() {
        synchronized(this) {
            val user = getUser() ?: return
            stateStore.user = user.copy(customerProperties = emptyMap())
        }
    }

    override fun setSessionAttributes(attributes: Map<String, String>) {
        synchronized(this) {
            // An empty sanitized result stores and queues nothing, so earlier session attributes
            // stay in place.
            val transformedAttributes = container().sessionAttributeSanitizer.transform(attributes) as Map<String, String>
            if (transformedAttributes.isNotEmpty()) {
                stateStore.sessionAttributes = transformedAttributes
                pendingCommands += BeaconCommand.SessionData(transformedAttributes)
            }
        }
    }

    override fun getSessionAttributes() = stateStore.sessionAttributes

    override fun getConfig() = stateStore.config

    /**
     * With no stored config, this and the three flags below report true.
     */
    override fun isDocsEnabled() = stateStore.config?.docsEnabled ?: true

    override fun isChatEnabled() = stateStore.config?.messaging?.chatEnabled ?: true

    override fun isMessagingEnabled() = stateStore.config?.messagingEnabled ?: true

    override fun isPreviousMessagesEnabled() = stateStore.config?.enablePreviousMessages ?: true

    override fun resetSuggestedArticles() {
        // Only storage is cleared; a Suggest already in pendingCommands is still sent.
        stateStore.clearSuggestions()
    }

    override fun setLogsEnabled(isEnabled: Boolean) {
        stateStore.isLogsEnabled = isEnabled
    }

    override fun isLogsEnabled(): Boolean {
        // Any exception, including the uninitialized-container IllegalStateException, yields
        // false, so this can be called before initialization.
        return try {
            stateStore.isLogsEnabled
        } catch (exception: Exception) {
            false
        }
    }

    override fun setFirebaseToken(context: Context, token: String) {
        synchronized(this) {
            // Initializing here lets a token be saved before attachContext has ever run.
            initDependencies(context)
            // Only a changed token resets isPushTokenRegistered. The same token does nothing.
            if (token != userPrefs.pushToken) {
                userPrefs.pushToken = token
                userPrefs.isPushTokenRegistered = false
            }
        }
    }

    override fun addLifecycleListener(listener: LifecycleCallback) {
        listeners.add(listener)
    }

    override fun removeLifecycleListener(listener: LifecycleCallback) {
        listeners.remove(listener)
    }

    /**
     * Attached in attachContext; forwards only the three lifecycle events and ignores the rest.
     */
    private val stateObserver = object : WebViewEventAdapter() {
        override fun onOpened() {
            listeners.forEach { it.onOpened() }
        }

        override fun onClosed() {
            listeners.forEach { it.onClosed() }
        }

        override fun onReady() {
            listeners.forEach { it.onReady() }
        }
    }

    private fun requireBeaconId(context: Context): String {
        // initDependencies runs first so stateStore can be read. checkNotNull throws
        // IllegalStateException when no id was set. The returned id is unused by attachContext.
        initDependencies(context)
        checkMainThread()
        context.requireActivity()
        return checkNotNull(stateStore.beaconId) {
            "Beacon id has not been initialized. Please, call init first."
        }
    }

    private fun checkMainThread() {
        // Nothing in this object changes strictMainThread, so the check is always active; error
        // throws IllegalStateException.
        if (strictMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            error("Beacon must be started from a main thread.")
        }
    }

    /**
     * If the loaded or sanitized translations are empty, the config is left alone. Otherwise the
     * stored config (or a default one) gets its labels replaced and goes through setConfig, whose
     * nested synchronized(this) simply re-enters the same lock.
     */
    private fun applyTranslations(context: Context) = synchronized(this) {
        val attributes = TranslationLoader.loadTranslations(context)
        if (attributes.isNotEmpty()) {
            val transformedAttributes = container().translationSanitizer.transform(attributes) as Map<String, String>
            if (transformedAttributes.isNotEmpty()) {
                val current = stateStore.config ?: BeaconConfig()
                setConfig(current.copy(labels = transformedAttributes))
            }
        }
    }

    private fun restoreCachedState() {
        check(Thread.holdsLock(this)) {
            "restoreCachedState() must be called within synchronized(this) block"
        }
        // Each kind is re-added only if absent from the queue, so an Identify queued by setUser is
        // kept instead of the stored user. A repeated setBeaconId adds no duplicates.
        if (pendingCommands.none { it is BeaconCommand.Identify }) {
            getUser()?.let { pendingCommands += BeaconCommand.Identify(it) }
        }

        if (pendingCommands.none { it is BeaconCommand.Config }) {
            stateStore.config?.let {
                pendingCommands += BeaconCommand.Config(it.toMap())
            }
        }

        if (pendingCommands.none { it is BeaconCommand.Prefill }) {
            stateStore.contactForm?.let {
                pendingCommands += BeaconCommand.Prefill(it.toMap())
            }
        }

        if (pendingCommands.none { it is BeaconCommand.Suggest }) {
            stateStore.suggestions.takeIf { it.isNotEmpty() }?.let {
                pendingCommands += BeaconCommand.Suggest(it)
            }
        }

        if (pendingCommands.none { it is BeaconCommand.SessionData }) {
            stateStore.sessionAttributes
                .takeIf { it.isNotEmpty() }
                ?.let { pendingCommands += BeaconCommand.SessionData(it) }
        }
    }

    private fun attachBridge(webView: BeaconWebView) {
        val remoteSource = container().getRemoteSource()
        // The handler is built once from the container's remote source and the stored state; the
        // remote source is still fetched on every call.
        val bridge = pushSubscriptionHandler ?: PushSubscriptionHandler(remoteSource, stateStore, this).also { pushSubscriptionHandler = it }
        webView.attachBridge(bridge)
    }
}
