package app.baseline.update

/** A newer version the server offers, and where its APK is downloaded from. */
data class UpdateInfo(val versionCode: Int, val apkUrl: String)
