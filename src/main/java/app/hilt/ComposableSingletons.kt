/*
 * Holds four composable content lambdas for a device removal screen as fields of one object, so
 * each is built once and the same instance is passed wherever it is used. Two take a RowScope
 * receiver and fit slots that expect row content, while the other two take no receiver. Each one
 * reads its text, colour or image from resources when it is composed.
 */
package app.hilt

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fenvotor.com.saltim.R

internal object ComposableSingletons {
    public val addIconLambda: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_add_mpop_device),
            contentDescription = "content description"
        )
    }

    /**
     * The delete and cancel labels share 14sp medium text and differ only in string and colour:
     * negative here, mainText60 for cancel.
     */
    public val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.mpop_add_device_fragment_delete),
            color = colorResource(R.color.negative),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }

    public val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.mpop_add_device_fragment_cancel),
            color = colorResource(R.color.mainText60),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }

    public val confirmDeleteTitleLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.mpop_add_device_fragment_confirm_delete_title),
            color = colorResource(R.color.mainText),
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
