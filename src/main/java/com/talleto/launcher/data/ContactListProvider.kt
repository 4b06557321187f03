/*
 * Reads the device address book through the contacts provider and caches contact photos in memory.
 * loadContacts returns a sorted list, while loadPrimaryPhone and getAvatar look up one contact by
 * id. preloadAvatars walks a list on the IO dispatcher, so later peekAvatar calls, which never
 * query, can find photos already cached. The cache is a concurrent map because filling and reading
 * can happen on different threads.
 */
package com.talleto.launcher.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.provider.ContactsContract
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * 通讯录读取：联系人列表（带拼音与首字母，按拼音排序）、主号码与头像（内存缓存）。
 * 没有 READ_CONTACTS 权限或查询出错时返回空结果。
 */
object ContactListProvider {

    /**
     * Holds only photos that decoded. Contacts without a photo are not recorded, so getAvatar
     * queries them again on each call.
     */
    private val avatarCache = ConcurrentHashMap<Long, ImageBitmap>()

    fun hasReadPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * Any exception, including the SecurityException from a denied permission, becomes an empty
     * list through getOrDefault.
     */
    fun loadContacts(context: Context): List<ContactInfo> = runCatching {
        // The column order here fixes the cursor indexes read below: 0 is the id, 1 the lookup
        // key, 2 the display name.
        val projection = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        )
        val out = ArrayList<ContactInfo>()
        // A null cursor leaves the list empty.
        context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // A null name becomes an empty string before pinyin and initial are derived from
                // it.
                val name = c.getString(2).orEmpty()
                out += ContactInfo(
                    contactId = c.getLong(0),
                    lookupKey = c.getString(1).orEmpty(),
                    name = name,
                    pinyin = AppListProvider.toPinyin(name),
                    initial = AppListProvider.initialOf(name),
                )
            }
        }
        // Sorted by pinyin first; the name breaks ties between equal pinyin.
        out.sortedWith(compareBy({ it.pinyin }, { it.name }))
    }.getOrDefault(emptyList())

    /** 主号码优先，否则第一个号码；没有返回 null。 */
    fun loadPrimaryPhone(context: Context, contactId: Long): String? = runCatching {
        // Rows come ordered by IS_SUPER_PRIMARY descending, so a default number set for the
        // contact comes first and moveToFirst picks it. A null cursor or no rows gives null.
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
            arrayOf(contactId.toString()),
            "${ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY} DESC",
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /** 只读缓存，不做查询。 */
    fun peekAvatar(contactId: Long): ImageBitmap? = avatarCache[contactId]

    /** 联系人头像；没有头像返回 null。 */
    fun getAvatar(context: Context, contactId: Long): ImageBitmap? {
        // A cache hit returns before any provider query.
        avatarCache[contactId]?.let { return it }
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        // A null stream, a failed decode or an exception all return null without touching the
        // cache.
        val bmp = runCatching {
            ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri)
                ?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()?.asImageBitmap() ?: return null
        avatarCache[contactId] = bmp
        return bmp
    }

    /** 没有头像时的占位：按名字取色的实心圆。 */
    fun getDefaultAvatar(context: Context, name: String): ImageBitmap {
        // 40 dp converted to pixels, at least 1; density 2.75 gives 110 px.
        val side = (40 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val palette = intArrayOf(0xFF0A84FF.toInt(), 0xFF30D158.toInt(), 0xFFFF9F0A.toInt(), 0xFFBF5AF2.toInt(), 0xFFFF375F.toInt())
        // floorMod keeps the index within the palette even for a negative hash: a hash of -7 picks
        // index 3, not -2. The same name always gets the same colour.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette[Math.floorMod(name.hashCode(), palette.size)] }
        Canvas(bmp).drawCircle(side / 2f, side / 2f, side / 2f, paint)
        // A new bitmap is made on each call; placeholders are not cached.
        return bmp.asImageBitmap()
    }

    /** 后台预读头像进缓存。 */
    suspend fun preloadAvatars(context: Context, contacts: List<ContactInfo>) = withContext(Dispatchers.IO) {
        contacts.forEach {
            getAvatar(context, it.contactId)
            // Contacts are read one after another, and yield between them lets cancellation take
            // effect partway through the list.
            yield()
        }
    }
}
