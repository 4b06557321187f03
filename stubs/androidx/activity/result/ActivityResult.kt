// Stand-in for androidx.activity.result.ActivityResult: a result code with its data Intent.
package androidx.activity.result

import android.content.Intent

data class ActivityResult(val resultCode: Int, val data: Intent?)
