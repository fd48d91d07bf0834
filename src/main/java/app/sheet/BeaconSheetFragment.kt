/*
 * Shows web-based help content in a full-height bottom sheet dialog, and retries failed loads with
 * growing delays before showing an error view with retry and close actions. onCreate reads the two
 * required ids, onViewCreated puts the web view into its container, and onCreateDialog sets up the
 * window and the insets handling. onStart sizes the sheet and sends either Init or Open to the web
 * view. Web view events then switch the loading and error views, and decor-view insets set the
 * sheet's offset, margin, translation and padding for tablet, landscape and phone layouts.
 * Teardown runs through onStop, onDestroyView and onDismiss.
 */
package app.sheet

import android.app.Dialog
import android.content.Context.INPUT_METHOD_SERVICE
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.addCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.melvinia.beacon.ui.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvinia.beacon.internal.presentation.network.BeaconNetworkErrorView
import com.melvinia.beacon.internal.presentation.webview.BeaconWebView
import com.melvinia.beacon.internal.presentation.webview.WebViewManager
import com.melvinia.beacon.ui.BeaconActivity
import app.beacon.session.WebViewEventAdapter
import beacon.command.BeaconCommand
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BeaconSheetFragment : BottomSheetDialogFragment() {

    private lateinit var webView: BeaconWebView
    private lateinit var loadingView: ProgressBar
    private lateinit var webViewContainer: FrameLayout
    private lateinit var networkErrorView: BeaconNetworkErrorView

    /**
     * rootView is read by the show listener and the insets code. coordinatorLayout and decorView
     * are kept only so that clearInsetListeners can remove the listeners it attached.
     */
    private var rootView: View? = null
    private var coordinatorLayout: View? = null
    private var decorView: View? = null

    /**
     * Below API 30 no insets listener is attached, and the show listener applies fixed padding
     * instead.
     */
    private val isApi30OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * Lazy because resources need an attached fragment. The first read happens in the show or
     * insets callbacks.
     */
    private val topMargin: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.hs_beacon_bottom_sheet_margin_top)
    }

    private lateinit var beaconId: String
    private lateinit var deviceId: String

    /**
     * retryCount indexes retryDelays. It goes back to 0 when the page is ready, on a manual retry,
     * when onStart restarts a stalled load, and in onDestroyView.
     */
    private var retryCount = 0
    private var retryJob: Job? = null
    private var networkTimeoutJob: Job? = null

    companion object {
        private const val ARG_BEACON_ID = "arg_beacon_id"
        private const val ARG_DEVICE_ID = "arg_device_id"

        /**
         * The first automatic retry waits 1 s, the second 2 s and the third 4 s. A failure after
         * the third retry shows the error view.
         */
        private val retryDelays = listOf(1_000L, 2_000L, 4_000L)

        /**
         * onCreate throws IllegalArgumentException if either value is null or blank.
         */
        fun newInstance(beaconId: String, deviceId: String) =
            BeaconSheetFragment().apply {
                arguments = bundleOf(
                    ARG_BEACON_ID to beaconId,
                    ARG_DEVICE_ID to deviceId
                )
            }
    }

    private fun findDecorView(): View? = dialog?.window?.decorView

    /**
     * Returns null before the dialog exists or if it is not a BottomSheetDialog.
     */
    private fun findBottomSheet(): ViewGroup? =
        (dialog as? BottomSheetDialog)?.findViewById(com.google.android.material.R.id.design_bottom_sheet)

    private fun isTablet(): Boolean = resources.getBoolean(R.bool.hs_beacon_is_tablet)

    /**
     * Always false on tablets, so the tablet layout is chosen in applyInsetsLayout even when a
     * tablet is in landscape.
     */
    private fun isLandscape(): Boolean =
        !isTablet() && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Registered in onStart and removed in onStop, so these callbacks only arrive while the
     * fragment is started.
     */
    private val webViewListener = object : WebViewEventAdapter() {
        // Success clears the retry count and both overlays, then asks the content to open.
        override fun onReady() {
            retryCount = 0
            networkErrorView.isVisible = false
            loadingView.isVisible = false
            webView.send(BeaconCommand.Open)
        }

        // Every page start restarts the 5 s timeout, so only the latest load is timed.
        override fun onPageStarted() {
            scheduleNetworkTimeout()
        }

        override fun onClosed() = dismissBeacon()

        // When atRoot is false, nothing is sent from here.
        override fun onBackNavigation(atRoot: Boolean) {
            if (atRoot) {
                webView.send(BeaconCommand.Close)
            }
        }

        // A load error and an HTTP error take the same retry path.
        override fun onLoadError(description: String?) = scheduleRetry()

        override fun onHttpError(status: String) = scheduleRetry()
    }

    // --- Retry logic ---

    private fun isStillLoading(): Boolean =
        loadingView.isVisible && !networkErrorView.isVisible

    /**
     * Only one retry can wait at a time. For example, with retryCount at 0 the wait is 1000 ms and
     * the count becomes 1. Once the count reaches 3, the next call shows the error view instead.
     */
    private fun scheduleRetry() {
        if (retryJob?.isActive == true) return

        if (retryCount >= retryDelays.size) {
            loadingView.isVisible = false
            networkErrorView.isVisible = true
            return
        }

        val delayMs = retryDelays[retryCount]
        retryCount++
        retryJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(delayMs)
            // retryJob is cleared before loading, so a failure of this load can schedule the next
            // retry.
            retryJob = null
            // The reload is skipped if the page became ready or the error view appeared during the
            // wait.
            if (isStillLoading()) {
                loadWebView()
            }
        }
    }

    private fun scheduleNetworkTimeout() {
        // Cancelling the earlier timer keeps a single timeout running.
        networkTimeoutJob?.cancel()

        val timeoutMs = 5_000L
        // If the page is still loading once the timeout has passed, start retrying.
        networkTimeoutJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(timeoutMs)
            // If a retry is already waiting, the scheduleRetry call returns without doing
            // anything.
            if (isStillLoading()) {
                scheduleRetry()
            }
        }
    }

    // --- Insets & layout ---

    private data class InsetState(
        val topSystemBar: Int,
        val safeBottom: Int,
        val imeBottom: Int
    )

    /**
     * The system bar, navigation, gesture and tappable insets are read ignoring visibility, so
     * hidden bars still reserve space. safeBottom is the largest of the three bottom values; for
     * example 0, 63 and 0 give 63. The keyboard height counts only while the IME is visible.
     */
    private fun computeInsets(insets: WindowInsetsCompat): InsetState {
        /**
         * Below API 30 all three values are zero.
         */
        if (!isApi30OrLater) return InsetState(0, 0, 0)
        val insetsIgnoringVisibility =
            insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
        val navBarInset =
            insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
        val gestureInset =
            insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemGestures())
        val tappableInset =
            insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement())
        val topSystemBar = insetsIgnoringVisibility.top

        val safeBottom = maxOf(navBarInset.bottom, gestureInset.bottom, tappableInset.bottom)
        val imeBottom = if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
            insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        } else {
            0
        }
        return InsetState(topSystemBar, safeBottom, imeBottom)
    }

    private fun applyInsetsLayout(
        root: View,
        sheet: ViewGroup,
        behavior: BottomSheetBehavior<*>,
        insetState: InsetState
    ) {
        // Tablet is checked first, then phone landscape, then phone portrait.
        when {
            isTablet() -> applyTabletInsets(root, sheet, behavior, insetState)
            isLandscape() -> applyLandscapeInsets(root, sheet, behavior, insetState)
            else -> applyPhoneInsets(root, sheet, behavior, insetState)
        }
    }

    /**
     * The sheet floats above the larger of the safe area and the keyboard. For example, safeBottom
     * 48 with imeBottom 800 gives a bottom margin of 800, and no translation or padding is used.
     */
    private fun applyTabletInsets(
        root: View,
        sheet: ViewGroup,
        behavior: BottomSheetBehavior<*>,
        insetState: InsetState
    ) {
        setExpandedOffset(behavior, topMargin)

        val bottomInset = maxOf(insetState.safeBottom, insetState.imeBottom)
        setSheetBottomMargin(sheet, bottomInset)

        setTranslationY(root, 0f)
        setBottomPadding(root, 0)
        setWebContainerPadding(0)
    }

    /**
     * The sheet keeps no top offset or bottom margin. A visible keyboard of 600 px sets
     * translationY to -600, which lifts the whole content.
     */
    private fun applyLandscapeInsets(
        root: View,
        sheet: ViewGroup,
        behavior: BottomSheetBehavior<*>,
        insetState: InsetState
    ) {
        setExpandedOffset(behavior, 0)
        setSheetBottomMargin(sheet, 0)

        val isKeyboardVisible = insetState.imeBottom > 0
        val translationY = if (isKeyboardVisible) {
            -insetState.imeBottom.toFloat()
        } else {
            0f
        }
        setTranslationY(root, translationY)

        setBottomPadding(root, 0)

        // Pad the web content above the navigation bar unless the keyboard is showing;
        // then the translationY above moves the sheet up over the keyboard instead.
        val webContainerPadding = if (isKeyboardVisible) 0 else insetState.safeBottom
        setWebContainerPadding(webContainerPadding)
    }

    /**
     * The sheet starts below the status bar plus topMargin. For example, topMargin 24 and
     * topSystemBar 63 give an offset of 87. With no keyboard the root padding is 87 and the web
     * container is padded by safeBottom. With imeBottom 900 the root padding is 987 and the
     * container padding is 0.
     */
    private fun applyPhoneInsets(
        root: View,
        sheet: ViewGroup,
        behavior: BottomSheetBehavior<*>,
        insetState: InsetState
    ) {
        val newExpandedOffset = topMargin + insetState.topSystemBar
        setExpandedOffset(behavior, newExpandedOffset)

        setSheetBottomMargin(sheet, 0)
        setTranslationY(root, 0f)

        // The sheet is MATCH_PARENT tall and pushed down by the offset, so this padding keeps
        // content out of the part below the screen and out of the keyboard's area.
        val bottomPadding = newExpandedOffset + insetState.imeBottom
        setBottomPadding(root, bottomPadding)

        val webContainerPadding = if (insetState.imeBottom > 0) 0 else insetState.safeBottom
        setWebContainerPadding(webContainerPadding)
    }

    private fun setSheetBottomMargin(sheet: ViewGroup, bottomMargin: Int) {
        // Throws ClassCastException if the sheet is not a CoordinatorLayout child. Assigning
        // layoutParams back requests a new layout.
        val params = sheet.layoutParams as CoordinatorLayout.LayoutParams
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin
        }
        sheet.layoutParams = params
    }

    /**
     * Like the setters below, this compares values first so that repeated inset passes with
     * unchanged values do not change the view again.
     */
    private fun setExpandedOffset(behavior: BottomSheetBehavior<*>, expandedOffset: Int) {
        if (behavior.expandedOffset != expandedOffset) {
            behavior.expandedOffset = expandedOffset
        }
    }

    private fun setTranslationY(root: View, translationY: Float) {
        if (root.translationY != translationY) {
            root.translationY = translationY
        }
    }

    private fun setBottomPadding(root: View, bottomPadding: Int) {
        if (root.paddingBottom != bottomPadding) {
            root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, bottomPadding)
        }
    }

    private fun setWebContainerPadding(bottomPadding: Int) {
        if (webViewContainer.paddingBottom != bottomPadding) {
            webViewContainer.setPadding(
                webViewContainer.paddingLeft,
                webViewContainer.paddingTop,
                webViewContainer.paddingRight,
                bottomPadding
            )
        }
    }

    /**
     * Runs from both onDismiss and onDismissView paths; clearing the fields makes a second call do
     * nothing.
     */
    private fun clearInsetListeners() {
        coordinatorLayout?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        coordinatorLayout = null
        decorView = null
    }

    // --- Show/dismiss ---

    private fun clearLightStatusBars() {
        val window = dialog?.window ?: return
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // false makes the status bar icons draw light-colored.
        insetsController.isAppearanceLightStatusBars = false
    }

    private fun hideKeyboard() {
        val view = findDecorView() ?: return
        // Falls back to the dialog's context when the fragment is no longer attached.
        val context = this.context ?: dialog?.context
        context?.let {
            val imm = it.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * While loading or showing the error view, back stops the load and closes the sheet. Otherwise
     * the web content handles it and may answer through onBackNavigation.
     */
    private fun handleBack() {
        if (loadingView.isVisible || networkErrorView.isVisible) {
            stopAndDismiss()
        } else {
            webView.send(BeaconCommand.NavigateBack)
        }
    }

    private fun dismissBeacon() {
        hideKeyboard()
        // The state-loss variant avoids an exception when dismissal happens after state has been
        // saved.
        dismissAllowingStateLoss()
    }

    // --- WebView loading ---

    private fun onRetry() {
        // Called from the error view's retry action. It starts a full new series of three
        // automatic retries.
        retryCount = 0
        loadingView.isVisible = true
        networkErrorView.isVisible = false
        loadWebView()
    }

    private fun loadWebView() {
        // The web view is reset before Init is sent.
        webView.reset()
        webView.send(BeaconCommand.Init(beaconId = beaconId, deviceId = deviceId))
    }

    // --- Fragment lifecycle ---

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val id = arguments?.getString(ARG_BEACON_ID)
        val deviceId = arguments?.getString(ARG_DEVICE_ID)
        // After both require checks pass, the values are smart-cast to non-null String.
        require(!id.isNullOrBlank()) { "beaconId is required" }
        require(!deviceId.isNullOrBlank()) { "deviceId is required" }
        this.beaconId = id
        this.deviceId = deviceId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.hs_beacon_bottom_sheet_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view
        webViewContainer = view.findViewById(R.id.webview_container)
        loadingView = view.findViewById(R.id.loading_view)
        networkErrorView = view.findViewById(R.id.network_error_view)

        // Tablets round all four corners; phones extend the outline below the view
        // so that only the top corners are rounded.
        val cornerRadius =
            resources.getDimensionPixelSize(R.dimen.hs_beacon_bottom_sheet_corner_radius).toFloat()
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                if (isTablet()) {
                    outline.setRoundRect(0, 0, v.width, v.height, cornerRadius)
                } else {
                    outline.setRoundRect(0, 0, v.width, (v.height + cornerRadius).toInt(), cornerRadius)
                }
            }
        }
        view.clipToOutline = true

        // The web view comes from WebViewManager rather than the inflated layout, and it fills its
        // container.
        webView = WebViewManager.getOrCreateWebView(requireContext())
        webViewContainer.addView(
            webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        )

        // These handlers are wired here, after the lateinit views are assigned.
        networkErrorView.onRetry = ::onRetry
        networkErrorView.onClose = ::dismissBeacon
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val sheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        sheetDialog.window?.apply {
            // Dims the activity behind the sheet to 60%.
            setDimAmount(0.6f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            // From API 30 up to but not including VANILLA_ICE_CREAM, the window draws behind
            // transparent system bars so the insets listener can place the sheet itself.
            if (isApi30OrLater && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                statusBarColor = Color.TRANSPARENT
                navigationBarColor = Color.TRANSPARENT
                WindowCompat.setDecorFitsSystemWindows(this, false)
            }

            when {
                // Up to API 27 the window pans and on 28–29 it resizes for the keyboard. From API
                // 30 it does nothing, because computeInsets reads the IME height directly.
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 -> setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q -> setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

                else -> setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
            }
        }

        // Runs once the sheet view exists, which is needed because findBottomSheet returns a view
        // only then.
        sheetDialog.setOnShowListener { dialogInterface ->
            val bottomSheet = findBottomSheet() ?: return@setOnShowListener

            clearLightStatusBars()

            bottomSheet.layoutParams.height = MATCH_PARENT
            bottomSheet.setBackgroundColor(Color.TRANSPARENT)

            val root = rootView

            // Without inset support, the root gets a fixed bottom padding equal to topMargin and
            // no translation.
            if (!isApi30OrLater) {
                if (root != null) {
                    setTranslationY(root, 0f)
                    setBottomPadding(root, topMargin)
                    setWebContainerPadding(0)
                }
                return@setOnShowListener
            }

            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Gesture insets are ignored here because safeBottom already accounts for them.
            behavior.setGestureInsetBottomIgnored(true)

            val coordinator = bottomSheet.parent as? CoordinatorLayout
            coordinator?.let {
                coordinatorLayout = it
                // The coordinator consumes all insets, so it and its children do not apply them on
                // their own. All handling goes through the decor listener.
                ViewCompat.setOnApplyWindowInsetsListener(it) { _, _ ->
                    WindowInsetsCompat.CONSUMED
                }
            }

            val decor = findDecorView()
            if (root == null || decor == null) return@setOnShowListener

            decorView = decor
            // Each insets dispatch recomputes InsetState and lays the sheet out again. The insets
            // are returned unchanged.
            ViewCompat.setOnApplyWindowInsetsListener(decor) { _, insets ->
                val insetState = computeInsets(insets)
                applyInsetsLayout(root, bottomSheet, behavior, insetState)
                insets
            }

            // Requests a dispatch right away, so the first layout uses the current insets.
            ViewCompat.requestApplyInsets(decor)
        }

        // The callback is bound to this fragment's lifecycle.
        sheetDialog.onBackPressedDispatcher.addCallback(this) {
            handleBack()
        }

        return sheetDialog
    }

    override fun onStart() {
        super.onStart()

        val bottomSheet = findBottomSheet() ?: return

        val behavior = BottomSheetBehavior.from(bottomSheet)
        val maxSheetSize = resources.getDimensionPixelSize(R.dimen.hs_beacon_bottom_sheet_max_size)
        // A size of 0 or less leaves the behavior's limits unchanged.
        if (maxSheetSize > 0) {
            behavior.setMaxWidth(maxSheetSize)
            behavior.setMaxHeight(maxSheetSize)
        }
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        val layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.width = MATCH_PARENT
        layoutParams.height = MATCH_PARENT
        // Tablets center the sheet on both axes, while phones center it only horizontally.
        layoutParams.gravity = if (isTablet()) Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL else Gravity.CENTER_HORIZONTAL
        bottomSheet.layoutParams = layoutParams

        webView.addChatListener(webViewListener)
        webView.bindActivity(requireActivity())

        // A web view that is already ready only needs Open, and any other web view gets Init.
        webView.send(
            if (webView.isReady()) {
                BeaconCommand.Open
            } else {
                BeaconCommand.Init(beaconId = beaconId, deviceId = deviceId)
            }
        )

        // When the error view is hidden, a load that was attempted but never became ready has its
        // retry count cleared and the web view reset behind the spinner. Otherwise the spinner
        // shows until the page is ready.
        if (!networkErrorView.isVisible) {
            if (webView.hasAttemptedLoad && !webView.isReady()) {
                retryCount = 0
                webView.reset()
                loadingView.isVisible = true
            } else {
                loadingView.isVisible = !webView.isReady()
            }
        }
        webView.isVisible = true
    }

    override fun onStop() {
        super.onStop()

        // Stops listener callbacks and detaches the activity while the fragment is stopped.
        webView.removeChatListener(webViewListener)
        webView.detachActivity()
    }

    override fun onDismiss(dialog: DialogInterface) {
        hideKeyboard()
        clearInsetListeners()
        super.onDismiss(dialog)
        (activity as? BeaconActivity)?.finish()
    }

    override fun onDestroyView() {
        // Cancels both jobs and clears the retry count before the view goes away.
        retryJob?.cancel()
        networkTimeoutJob?.cancel()
        retryCount = 0
        rootView = null
        clearInsetListeners()
        (webView.parent as? ViewGroup)?.removeView(webView)
        super.onDestroyView()
    }

    /**
     * Stops loading before dismissing. It is used by handleBack and can be called from outside the
     * class.
     */
    fun stopAndDismiss() {
        webView.stopLoading()
        dismissBeacon()
    }
}
