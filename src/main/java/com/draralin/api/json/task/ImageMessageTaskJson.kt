/*
 * Gson body for an image message task, giving the room, the image file path and extra data.
 */
package com.draralin.api.json.task

import com.google.gson.annotations.SerializedName

class ImageMessageTaskJson(
    @SerializedName ("room_id")
    var roomId: String,
    @SerializedName("image_file_path")
    var imageFilePath: String,
    @SerializedName("data")
    var data: String,
)
