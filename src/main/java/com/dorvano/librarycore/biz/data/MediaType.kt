/*
 * Media kinds for image keys; ImageHandler builds a hosted URL only for DImg.
 */
package com.dorvano.librarycore.biz.data

import androidx.annotation.Keep

@Keep
enum class MediaType { DImg, YVid, YAud, URL }
