/*
 * Compose pieces for an information dialog about linking multiple devices. MpopInformationDialog
 * draws a full-screen scrim, then a white rounded card holding an image, a title, two centred
 * paragraphs and a green confirm button. The paragraph and button helpers give both paragraphs the
 * same look. Only the button passes the caller's onClick on, so the caller decides when the dialog
 * goes away.
 */
package app.dialogs2

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppColors
import fenvotor.com.saltim.R
import ui.noRippleClickable

/**
 * Rounded green text button with bold white text.
 *
 * @param text - [String] the button label
 * @param onClick - Click listener to be triggered when the button is clicked
 */
@Composable
fun CustomGreenTextButton(
    text: String,
    onClick: () -> Unit
) {
    // Only the background colour is overridden; the label colour is set on the Text below, not
    // through these colours.
    val colors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(id = R.color.positive)
    )
    // The width is fixed at 190 dp whatever the label length, so a long translated label wraps
    // inside the button.
    TextButton(modifier = Modifier.width(190.dp),
        onClick = onClick,
        shape = RoundedCornerShape(size = 50.dp),
        colors = colors
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.white),
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 0.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Centred 14 sp secondary-colour text with a 26 sp line height, used for both paragraphs of the
 * dialog.
 */
@Composable
fun DialogInformationText(text: String) {
    Text(
        text = text,
        color = colorResource(id = R.color.devices_fragment_secondary_text),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = 26.sp
    )
}

/**
 * Full-screen dialog explaining multi-device linking; [count] is inserted into the information text.
 * Clicks on the scrim are swallowed.
 */
@Composable
fun MpopInformationDialog(
    count: Int,
    onClick: () -> Unit
) {
    // Both strings are read outside the Column; the main information string is a format template
    // filled with count further down.
    val additionalInfo = stringResource(id = R.string.mpop_information_dialog_additional_information)
    val information = stringResource(id= R.string.mpop_information_dialog_information)
    Box(modifier = Modifier
        .fillMaxSize()
        .background(AppColors.scrimColor)
        .noRippleClickable(onClick = {})) {

        // Modifier order matters: the first padding sits outside the white background as a margin
        // of 48 dp top and 16 dp on each side, while the final 36 dp padding sits inside the card
        // around its content.
        Column(
            modifier = Modifier
                .padding(top = 48.dp, start = 16.dp, end = 16.dp, bottom = 0.dp)
                .background(Color.White, shape = RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .padding(36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {

            Image(
                painter = painterResource(id = R.drawable.devicesicon),
                contentDescription = "Devices Image"
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(id = R.string.mpop_information_dialog_link_multiple_devices),
                color = colorResource(id = R.color.accent),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))

            // String.format uses the default locale; a %d placeholder with count 3 becomes "3", a
            // template without a placeholder ignores count, and a specifier that cannot take an
            // Int throws during composition.
            val informationText = String.format(information, count)

            DialogInformationText(text = informationText)
            Spacer(modifier = Modifier.height(24.dp))
            // The second paragraph is shown as is, with no formatting.
            DialogInformationText(text = additionalInfo)
            Spacer(modifier = Modifier.height(24.dp))
            // The only control in the dialog that calls back to the caller.
            CustomGreenTextButton(text = stringResource(id = R.string.got_it), onClick = onClick)
        }
    }
}
