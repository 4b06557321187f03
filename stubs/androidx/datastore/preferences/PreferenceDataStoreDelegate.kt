// Stand-in for androidx.datastore.preferences.preferencesDataStore (the Android AAR is not served):
// hands on to datastore-core's PreferenceDataStoreFactory, one file per name under
// filesDir/datastore/, one DataStore per name and process.
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty

private val stores = HashMap<String, DataStore<Preferences>>()

fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { thisRef, _ ->
        val file = File(thisRef.applicationContext.filesDir, "datastore/$name.preferences_pb")
        synchronized(stores) {
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }
