/*
 * Lazy-list item renderer for artists: for an index it draws a 110 dp wide column with a circular
 * cropped portrait and the name below it. Tapping anywhere in the column opens that artist's
 * screen through OpenArtistAction. The click callback comes from remember, and the image and text
 * sizes are set to fit the fixed column width.
 */
package com.music.spotui.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.metrolist.spotify.models.SpotifyArtist
import com.music.spotui.R
import com.music.spotui.ui.navigation.artistRoute
import com.music.spotui.ui.theme.spotifyMix

class ArtistItemContent(
    private val items: List<SpotifyArtist>,
    private val navController: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val artist = items[index]
        // Keyed on navController and artist, so the same callback object is handed to clickable
        // across recompositions and replaced only when either key changes.
        val action = remember(navController, artist) {
            OpenArtistAction(navController, artist)
        }
        Column(
            modifier = Modifier
                .width(110.dp)
                .clickable(onClick = action),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Uses the first image URL, and with no images the model is null. The placeholder
            // drawable is supplied for display while the image loads.
            GlideImage(
                model = artist.images.firstOrNull()?.url,
                contentDescription = null,
                modifier = Modifier
                    .size(110.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
                placeholder = placeholder(R.drawable.placeholder),
            )
            Spacer(Modifier.height(8.dp))
            // Kept to one line with an ellipsis so long names stay within the 110 dp column.
            Text(
                text = artist.name,
                color = Color.White,
                fontSize = 14.sp,
                fontFamily = spotifyMix,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/*
 * Renders a ranked artist list inside a lazy list. Each artist becomes a full-width clickable row
 * showing its one-based rank, a circular cropped image and its name on one line. Tapping a row
 * navigates to the artist route built from the artist's name and id. The image is loaded with
 * Glide, with a placeholder drawable shown when loading fails. An artist with no images gives a
 * null model.
 */
@OptIn(ExperimentalGlideComposeApi::class)
internal fun LazyListScope.itemsArtistsRanked(items: List<SpotifyArtist>, navController: NavController) {
    // itemsIndexed supplies the zero-based position that the rank label comes from, so the order
    // of items is taken as the ranking order.
    itemsIndexed(items) { i, a ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { navController.navigate(artistRoute(a.name, a.id)) }
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The rank is index plus one, so the first artist shows 1. The fixed 30dp width keeps
            // the images lined up whether the rank has one or two digits.
            Text(
                text = (i + 1).toString(),
                modifier = Modifier.width(30.dp),
                color = Color(0xFFB3B3B3),
                fontSize = 15.sp,
                fontFamily = spotifyMix
            )
            // Last image in the list, falling back to the first one
            GlideImage(
                model = a.images.lastOrNull()?.url ?: a.images.firstOrNull()?.url,
                contentDescription = null,
                modifier = Modifier.size(54.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
                failure = placeholder(R.drawable.placeholder)
            )
            Spacer(Modifier.width(12.dp))
            // Long names are cut to one line with an ellipsis, so every row keeps the same height.
            Text(
                text = a.name,
                color = Color.White,
                fontSize = 16.sp,
                fontFamily = spotifyMix,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
