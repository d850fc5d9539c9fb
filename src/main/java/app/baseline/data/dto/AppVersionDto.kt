package app.baseline.data.dto

/**
 * The newest published version and where its APK can be downloaded.
 */
data class AppVersionDto(val versionCode: Int, val apkUrl: String)
