/*
 * Shows a Compose screen for the attachment files in the app's internal files directory, with one
 * card giving their count and total size and another for choosing an age timeframe and deleting
 * older files. All screen state lives in the fragment's view model as LiveData that the
 * composables observe and post to, so showDeleteDialog, deleting and deletionComplete decide what
 * is drawn. The dialog stores bytesToDelete before setting deleting. DeleteInProgress then uses
 * that value for its progress bar while it removes old files and refreshes the totals. Clearing
 * deleting returns the card to the timeframe list.
 */
package app.zalberix

import org.joda.time.DateTime
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumTouchTargetEnforcement
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.ExperimentalUnitApi
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel
import app.profile.AppConfig as AppCfg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.noRippleClickable
import fenvotor.com.saltim.R
import app.files.FileService
import timber.log.Timber
import java.io.File
import androidx.compose.foundation.layout.RowScope
import java.util.Locale

/**
 * Start index for the base span in TextWithMultipleStyles, so the base style begins at the first
 * character.
 */
private const val zeroValue = 0

class ManageLocalAttachmentsFragment : ManageLocalAttachmentsBaseFragment() {

    /**
     * Scoped to this fragment by viewModels(); the action classes in this package read and post
     * its LiveData through this property.
     */
    val viewModel: ManageLocalAttachmentsFragmentViewModel by viewModels()

    /**
     * Color resources read during composition by Title, the backgrounds, the progress track, the
     * close button and the dividers; onCreateView may replace them, so they must be set before
     * setContent runs.
     */
    var accentColor = R.color.accent
    var secondaryColor = R.color.secondary

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // For one profile name both colors switch to profile-specific resources, and for another
        // only the accent changes; every other profile keeps the defaults.
        if (AppCfg.getProfileName() == "ENVESTNET") {
            accentColor = R.color.accent_envestnet
            secondaryColor = R.color.secondary_envestnet
        } else if (AppCfg.getProfileName() == "WABASH") {
            accentColor = R.color.accent_wabash
        }

        // The whole view is built in Compose, and the returned ComposeView renders
        // ZalbeRixContent.
        return ComposeView(requireContext()).apply {
            setContent {
                ZalbeRixContent()
            }
        }
    }

    /**
     * Configures the host activity's action bar, if it has one; the cast throws when the host is
     * not an AppCompatActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val supportActionBar = (requireActivity() as AppCompatActivity).supportActionBar
        if (supportActionBar != null) {
            supportActionBar.title = getString(R.string.manage_local_attachments)
            supportActionBar.elevation = 2f
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
        // Totals load on IO threads and are delivered through postValue, so AttachmentData shows
        // empty strings until each job posts its result.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.getTotalStorageFormatted()
        }
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.getTotalAttachments()
        }
    }

    /**
     * Root composable that draws both cards in a column and, while showDeleteDialog is true, draws
     * the dialog in the same Box after the column so it lies over them.
     */
    @Composable
    fun ZalbeRixContent(){
        val showDialog by viewModel.showDeleteDialog.observeAsState(false)
        val showToast by viewModel.deletionComplete.observeAsState(false)
        // deletionComplete is set by percentageOfDeletionCompleted; posting false right after the
        // toast clears the flag so later recompositions do not show the toast again.
        if (showToast){
            val applicationContext = SaltIMApplication.getInstance().applicationContext
            Toast.makeText(applicationContext, applicationContext.getString(R.string.deletion_complete), Toast.LENGTH_SHORT).show()
            viewModel.deletionComplete.postValue(false)
        }
        Box(
            modifier = Modifier
                .background(colorResource(secondaryColor))
                .focusable()
                .noRippleClickable {}
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                AttachmentData()
                DeleteLocal()
            }
            if (showDialog){
                DeleteDialog()
            }
        }
    }

    /**
     * Shows the values posted by getTotalAttachments and getTotalStorageFormatted, with each value
     * bolded inside its formatted sentence by TextWithMultipleStyles.
     */
    @Composable
    fun AttachmentData() {
        val totalStorage by viewModel.totalStorage.observeAsState("")
        val totalAttachments by viewModel.totalAttachments.observeAsState("")
        Card(
            modifier = Modifier,
            border = null,
            elevation = 1.dp
        ) {
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.secondaryLight))
                    .wrapContentHeight()
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Title(stringResource(R.string.attachments_stored_locally))
                TextWithMultipleStyles(
                    listOf(Pair(totalAttachments, bold14TextStyle())),
                    stringResource(R.string.total_attachments, totalAttachments),
                    regular14TextStyle()
                )
                TextWithMultipleStyles(
                    listOf(Pair(totalStorage, bold14TextStyle())),
                    stringResource(R.string.total_storage, totalStorage),
                    regular14TextStyle()
                )
            }
        }
    }

    /**
     * Confirmation overlay that shows the count and formatted size of the attachments the view
     * model reports for deletion; its Delete button starts the run.
     */
    @OptIn(ExperimentalUnitApi::class)
    @Composable
    fun DeleteDialog() {

        val size = viewModel.formatSize(viewModel.countBytesToDelete())
        val countedBytes = viewModel.countBytesToDelete()
        val batchedAttachments = viewModel.getAttachmentsToDelete()?.size.toString()

        // Stored on every composition of the dialog; DeleteInProgress and
        // percentageOfDeletionCompleted divide by this value, so it must be set before deleting
        // becomes true.
        viewModel.bytesToDelete = countedBytes

        // Covers the whole screen with a tinted background and centers the dialog card on it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.primary50))
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.secondaryLight))
                    .wrapContentSize()
                    .padding(
                        start = 24.dp,
                        end = 20.dp,
                        bottom = 8.dp,
                        top = 24.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.delete_local_attachments),
                    style = TextStyle(
                        fontSize = TextUnit(
                            20f,
                            TextUnitType.Sp
                        ),
                        fontWeight = FontWeight.W500,
                        color = colorResource(R.color.mainText),
                    )
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Both the count and the size are bolded at the first place each appears in the
                // formatted message.
                TextWithMultipleStyles(
                    listOf(
                        Pair(batchedAttachments, bold16TextStyle()),
                        Pair(size, bold16TextStyle())
                    ),
                    stringResource(
                        R.string.delete_local_attachments_dialog,
                        batchedAttachments,
                        size
                    ),
                    SpanStyle(
                        color = colorResource(R.color.mainText),
                        fontSize = 16.sp
                    )
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End
                ) {
                    // Cancel only hides the dialog; deleting stays false, so the timeframe list
                    // remains.
                    TextButton(onClick = {
                        viewModel.showDeleteDialog.postValue(false)
                    }, R.color.mainText60, R.string.cancel)
                    // Delete sets deleting first, which switches DeleteLocal to DeleteInProgress
                    // and starts its batch timer, and then hides the dialog.
                    TextButton(onClick = {
                        viewModel.deleting.postValue(true)
                        viewModel.showDeleteDialog.postValue(false)
                    }, R.color.negative, R.string.delete)
                }
            }
        }
    }


    /**
     * Flat text button with a transparent background and zero elevation in every state; remember
     * keeps its interaction source across recompositions.
     */
    @Composable
    fun TextButton(onClick: () -> Unit, textColor: Int,  text: Int){
        Button(onClick = onClick,
            modifier = Modifier,
            elevation = ButtonDefaults.elevation(0.dp,0.dp,0.dp,0.dp,0.dp),
            colors = ButtonDefaults.buttonColors(Color.Transparent),
            interactionSource = remember { MutableInteractionSource() }) {

            Text(
                text = stringResource(text),
                color = colorResource(textColor)
            )
        }
    }

    /**
     * The card body depends on deleting: it shows the progress view while a run is active and the
     * timeframe choices otherwise.
     */
    @Composable
    fun DeleteLocal() {
        val deleting by viewModel.deleting.observeAsState(false)
        Card(
            modifier = Modifier,
            elevation = 1.dp
        ) {
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.secondaryLight))
                    .wrapContentHeight()
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val title = stringResource(R.string.delete_local_attachments)
                Title(title)
                if(deleting){
                    DeleteInProgress()
                } else {
                    DeleteTimeframe()
                }
            }
        }
    }

    /**
     * Shows the running deletion; each composition of this function also removes matching files
     * from the files directory and relaunches both total jobs, so that work repeats whenever
     * deletedBytes, deletionProgress or deleting change.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun DeleteInProgress(){
        val deletedBytes by viewModel.deletedBytes.observeAsState(0L)
        val progress by viewModel.deletionProgress.observeAsState(0)
        val deleting by viewModel.deleting.observeAsState(false)

        // A new Handler on the main looper is created on each composition. The effect below keeps
        // using the handler from the composition that started it.
        val handler = Handler(Looper.getMainLooper())

        // Formatted planned total from the value the dialog stored; it becomes the second figure
        // in the progress text.
        val size = viewModel.formatSize(viewModel.bytesToDelete)

        // Deletes the next batch every 300 ms for as long as deletion is running
        DisposableEffect(deleting) {
            // The effect is keyed on deleting: when that value changes, the old effect is
            // disposed, which removes its pending callbacks, and a new effect starts; while
            // deleting is false the runnable runs once and schedules nothing.
            val runnable = object : Runnable {
                override fun run() {
                    // Read on each tick, so the runnable stops rescheduling itself once deleting
                    // is false.
                    if (deleting) {
                        // Copied into a local so the IO coroutine gets the byte count read at this
                        // tick, not a later one.
                        val alreadyDeleted = deletedBytes
                        viewModel.viewModelScope.launch(Dispatchers.IO) {
                            viewModel.deleteBatch(alreadyDeleted)
                        }
                        // Reschedules itself 300 ms later; each tick launches a new coroutine
                        // without waiting for the previous deleteBatch to finish.
                        handler.postDelayed(this, 300L)
                    }
                }
            }
            // The first tick is posted at once, and onDispose removes any pending tick when
            // deleting changes or this composable leaves the composition.
            handler.post(runnable)
            onDispose { handler.removeCallbacks(runnable) }
        }

        // The view model's selected month count, used below to shift the cutoff.
        val timeframe = viewModel.selectedTimeframe
        Timber.i("Deleting files older that user specified timeframe")
        val root: String = SaltIMApplication.getInstance().filesDir.path
        // listFiles() returns null when the directory cannot be listed, and then the loop is
        // skipped; entries that fail isRegularUserFile are left alone.
        val files = File(root).listFiles()
        if (files != null) {
            for (file in files) {
                val lastModified = file.lastModified()
                // The cutoff is rebuilt from the current time for each file; with timeframe 6, a
                // file last modified seven months ago falls before it and is deleted, while one
                // from two months ago is kept.
                var cutoff = DateTime()
                // Shift the cutoff date by the selected number of months
                if (timeframe != 0) {
                    // With timeframe 0 the cutoff stays as constructed by DateTime() with no month
                    // shift.
                    cutoff = cutoff.minusMonths(timeframe)
                }
                // Only files that pass isRegularUserFile() and whose lastModified time satisfies
                // isBefore(cutoff) are removed. lastModified() is 0 when the time cannot be read.
                if (FileService.isRegularUserFile(file) && DateTime(lastModified).isBefore(cutoff)) {
                    Timber.i("Removing file from internal storage: %s", file.name)
                    // If delete() fails, the file stays in place and the refresh below still
                    // counts it.
                    file.delete()
                }
            }
        }
        // Refreshes the count and size on IO threads after the pass so the upper card reflects
        // what was removed.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.getTotalAttachments()
        }
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.getTotalStorageFormatted()
        }


        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Turning off minimum touch-target enforcement keeps the small round close button at
            // its own size instead of padding it out to the minimum touch target.
            CompositionLocalProvider(LocalMinimumTouchTargetEnforcement provides false) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    //Progress Bar
                    Box(modifier = Modifier.weight(1f, fill = true)) {
                        // The fraction is deleted bytes over the total stored by the confirm
                        // dialog. 1f fills the whole track.
                        LinearRoundedProgressIndicator(
                            if (viewModel.bytesToDelete > 0) deletedBytes.toFloat() / viewModel.bytesToDelete else 0f
                        )
                    }

                    Spacer(Modifier.width(8.dp))

                    // defaultMinSize of 1dp replaces the Button's default minimum size, so with
                    // 2dp content padding the circle stays close to the icon's size; the click
                    // posts false to deleting, which stops the timer and brings back the timeframe
                    // list.
                    Button(
                        modifier = Modifier
                            .defaultMinSize(
                                minWidth = 1.dp,
                                minHeight = 1.dp,
                            ),
                        onClick = {
                            viewModel.deleting.postValue(false)
                            viewModel.showDeleteDialog.postValue(false)
                        },
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(
                                secondaryColor
                            )
                        ),
                        contentPadding = PaddingValues(2.dp),

                        ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_close_black_24dp),
                            tint = colorResource(R.color.mainText87),
                            contentDescription = "",
                            modifier = Modifier
                                .padding(0.dp)
                        )
                    }
                }
            }

            // Placeholders are filled in order with the formatted deleted size, the planned total
            // size and the percentage from deletionProgress.
            Text(
                text = stringResource(R.string.deletion_progress, viewModel.formatSize(deletedBytes), size, progress.toString()),
                modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 16.dp),
                style = TextStyle(
                    fontSize = 12.sp,
                    color = colorResource(id = R.color.progress_text),
                )
            )
            Description(stringResource(R.string.deletion_in_progress_info))
        }

    }
    /**
     * Explanatory text followed by four tappable month options, longest first by label; each
     * option passes its view model month value to Timeframe.
     */
    @Composable
    fun DeleteTimeframe() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Description(stringResource(R.string.delete_attachments_info))
            Timeframe(stringResource(R.string.eighteen_months), viewModel.eighteenMonths)
            Timeframe(stringResource(R.string.twelve_months), viewModel.twelveMonths)
            Timeframe(stringResource(R.string.six_months), viewModel.sixMonths)
            Timeframe(stringResource(R.string.three_months), viewModel.threeMonths)
        }
    }

    /**
     * Section heading drawn in the accent color chosen in onCreateView.
     */
    @Composable
    fun Title(title: String) {
        Text(
            text = title,
            modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 8.dp),
            style = TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(id = accentColor),
            )
        )
    }

    @Composable
    fun Description(content: String) {
        Text(
            text = content,
            modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 16.dp),
            style = TextStyle(
                fontSize = 14.sp,
                color = colorResource(id = R.color.mainText),
            )
        )
    }

    /**
     * Builds the text with a base style over all of it, then applies each placeholder's style to
     * that placeholder's first occurrence.
     */
    @Composable
    fun TextWithMultipleStyles(
        placeHolderList: List<Pair<String, SpanStyle>>,
        originalText: String,
        originalStyle: SpanStyle?,
    ) {

        // When originalStyle is given, the base span covers the whole string; with null the text
        // starts unstyled.
        var spannable = buildAnnotatedString {
            append(originalText)
            originalStyle?.let {
                this.addStyle(
                    originalStyle,
                    zeroValue,
                    originalText.length
                )
            }
        }

        // Applies each placeholder's style to its first occurrence in the text
        placeHolderList.forEach {
            val pattern = it.first
            // The search runs on the text built so far, and only the first match gets the style,
            // so a placeholder that also appears earlier, or two identical placeholders, style
            // that earlier position. For example, in a text such as "Total attachments: 12", the
            // placeholder "12" starts at 19 and its span covers 19 to 21.
            val patternStartIndex = spannable.indexOf(
                pattern
            )
            val patternEndIndex = patternStartIndex + pattern.length
            val current = spannable
            // Each pass copies the previous text with its spans through append(current) and adds
            // one more span, so earlier styles are kept.
            spannable = buildAnnotatedString {
                append(current)
                addStyle(
                    it.second,
                    patternStartIndex,
                    patternEndIndex
                )
            }
        }

        Text(text = spannable)
    }

    /**
     * These style helpers are composable because colorResource needs a composition to resolve the
     * color.
     */
    @Composable
    fun regular14TextStyle() = SpanStyle(
        color = colorResource(R.color.mainText),
        fontSize = 14.sp
    )
    @Composable
    fun bold14TextStyle() = SpanStyle(
        color = colorResource(R.color.mainText),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )

    @Composable
    fun bold16TextStyle() = SpanStyle(
        color = colorResource(R.color.mainText),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )

    /**
     * One selectable option: tapping anywhere in the full-width column calls setTimeframe with
     * this option's month value.
     */
    @OptIn(ExperimentalUnitApi::class)
    @Composable
    fun Timeframe(content: String, value: Int) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .noRippleClickable { viewModel.setTimeframe(value) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The layout modifier measures the divider with the incoming constraints and places it
            // at the origin at its measured size.
            Divider(
                modifier = Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    layout(placeable.width, placeable.height) {
                        placeable.place(0, 0)
                    }
                },
                color = colorResource(secondaryColor)
            )
            Text(
                text = content,
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 16.dp),
                style = TextStyle(
                    fontSize = TextUnit(16f, TextUnitType.Sp),
                    color = colorResource(id = R.color.mainText)
                )
            )
        }
    }

    /**
     * Draws a round-capped horizontal stroke across the vertical middle of the canvas. Left to
     * right, it spans 0 to fraction × width; right to left, it spans (1 − fraction) × width to
     * width, anchored on the right. For example, with width 240 px and fraction 0.25, the stroke
     * covers 0–60 px in LTR and 180–240 px in RTL.
     */
    fun DrawScope.drawRoundedLine(
        fraction: Float,
        color: Color,
        strokeWidth: Float
    ) {
        val width = size.width
        val height = size.height / 2

        val adjustedFraction = if (layoutDirection == LayoutDirection.Ltr) {
            fraction
        } else {
            1f
        }

        val startX = (if (layoutDirection == LayoutDirection.Ltr) {
            0f
        } else {
            1f - fraction
        }) * width

        val endX = width * adjustedFraction

        drawLine(
            color = color,
            start = Offset(startX, height),
            end = Offset(endX, height),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }

    /**
     * Track and progress are two lines on one canvas, with the full track drawn first so the
     * progress line lies on top. The stroke width is the canvas height, which height(strokeWidth)
     * sets to the default indicator stroke width, and progressSemantics exposes the value to
     * accessibility services.
     */
    @Composable
    fun LinearRoundedProgressIndicator(
        progress: Float,
        color: Color = colorResource(R.color.positive),
        trackColor: Color = colorResource(secondaryColor)
    ) {
        val strokeWidth = ProgressIndicatorDefaults.StrokeWidth

        Canvas(
            modifier = Modifier
                .progressSemantics(progress)
                .fillMaxWidth()
                .width(240.dp)
                .height(strokeWidth)
                .focusable(),
            onDraw = {
                drawRoundedLine(1f, trackColor, size.height)
                drawRoundedLine(progress, color, size.height)
            }
        )
    }

    // Content of a text button: the upper-cased label, shifted right by MeasureWithPadding
    private fun textButtonContent(textRes: Int, colorRes: Int): @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(textRes).uppercase(Locale.ROOT),
            modifier = Modifier.layout(MeasureWithPadding),
            color = colorResource(colorRes)
        )
    }
}
