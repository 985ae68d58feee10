/*
 * Turns chat message text into lists of tagged spans and into styled or rewritten strings. Each
 * scanner runs one regex per token kind over the whole string, adds every match as a SpanItem
 * holding its range, type code and capture groups, and then sorts the list by start offset.
 * Callers such as toLogRemark walk that sorted list from left to right. They copy the plain text
 * between items and render each item. The other helpers build a clickable privacy notice, convert
 * kmoji image tags back to their text tokens, clean a name of token delimiters, and measure text
 * width.
 */
package cn.talneno.core.utils

import android.graphics.Paint
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import cn.talneno.core.Core
import cn.talneno.core.widget.CenteredImageSpan
import java.util.regex.Pattern

const val PATTERN_ALL =
    "@(全体成员)"
const val PATTERN_HERE =
    "@(在线成员)"
const val PATTERN_URL =
    "((?i:http|https|rtsp):\\/\\/[\\S]+)"
const val PATTERN_USER =
    "@([^;#\n]+?)#([0-9]+)"
const val PATTERN_EMOJI =
    "\\[#([0-9]+);\\]"
/**
 * Matches a kmoji token "[:name:id]", where the name holds no ':' and the id is letters, digits or
 * '/'.
 */
const val PATTERN_KMOJI =
    "\\[:([^:]+):([0-9a-zA-Z/]+)\\]"
/**
 * Matches an img tag as Html.toHtml writes it, with the kmoji id captured from the image path;
 * only replaceSrcToKmoji uses it.
 */
const val PATTERN_KMOJI_SRC =
    "<img src=\"https://img.chat-app.example/emojis/([0-9a-zA-Z/]+).png\">"
const val PATTERN_ROLE =
    "@role:([0-9]+);"
const val PATTERN_CHANNEL =
    "#channel:([0-9]+);"
const val PATTERN_BLOCKQUOTE =
    "> ((.|\n)+)\n"
const val PATTERN_LOG_CHANNEL_TYPE =
    "\\{\\{#([0-9])\\}\\}"
/**
 * The name may not begin with '#', so "{{#2}}" matches only the channel type pattern, never this
 * one.
 */
const val PATTERN_LOG_CHANNEL_NAME =
    "\\{\\{([^#].+?)\\}\\}"

/**
 * These type codes are stored in SpanItem.type and chosen between in the when blocks that render
 * items.
 */
const val PATTERN_TYPE_NORMAL = 0
const val PATTERN_TYPE_USER = 1
const val PATTERN_TYPE_URL = 2
const val PATTERN_TYPE_EMOJI = 3
const val PATTERN_TYPE_ALL = 4
const val PATTERN_TYPE_HERE = 5
const val PATTERN_TYPE_ROLE = 6
const val PATTERN_TYPE_KMOJI = 7
const val PATTERN_TYPE_CHANNEL = 8
const val PATTERN_TYPE_BLOCKQUOTE = 9
const val PATTERN_TYPE_KMOJI_SRC = 10
const val PATTERN_TYPE_LOG_CHANNEL_TYPE = 11
const val PATTERN_TYPE_LOG_CHANNEL_NAME = 12

/**
 * Both links are set at offsets 23..32 and 33..40, so the receiver text must be at least 40
 * characters long. The callback receives 0 for the first link and 1 for the second.
 */
fun String?.getPrivacySpanString(
    callback: (Int) -> Unit
): SpannableStringBuilder {
    val spannableStringBuilder = SpannableStringBuilder(this)
    // the two clickable links sit at fixed positions in the privacy text
    val privacySpan =
        PrivacyClickableSpan(onClick = {
            callback(0)
        })
    spannableStringBuilder.setSpan(privacySpan, 23, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    val privacySpan1 =
        PrivacyClickableSpan(onClick = {
            callback(1)
        })
    spannableStringBuilder.setSpan(privacySpan1, 33, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannableStringBuilder
}

/**
 * Collects user, URL, emoji, everyone, here, role, kmoji and channel tokens, one pattern after
 * another, and returns them ordered by start offset. For example, "a[#12;]b" gives one emoji item
 * with range 1..7 and group1 "12". Null or blank input returns an empty list.
 */
fun String?.getSpanItems(): List<SpanItem> {
    if (isNullOrBlank()) return emptyList()
    val itemList = mutableListOf<SpanItem>()
    val userPattern = Pattern.compile(PATTERN_USER)
    val userMatcher = userPattern.matcher(this)
    while (userMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(userMatcher.start(), userMatcher.end()),
                type = PATTERN_TYPE_USER,
                group0 = userMatcher.group(),
                group1 = userMatcher.group(1),
                group2 = userMatcher.group(2)
            )
        )
    }
    val urlPattern = Pattern.compile(PATTERN_URL)
    val urlMatcher = urlPattern.matcher(this)
    // A URL has no inner groups, so the whole match is also stored as group1 and group2.
    while (urlMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(urlMatcher.start(), urlMatcher.end()),
                type = PATTERN_TYPE_URL,
                group0 = urlMatcher.group(),
                group1 = urlMatcher.group(),
                group2 = urlMatcher.group()
            )
        )
    }
    val emojiPattern = Pattern.compile(PATTERN_EMOJI)
    val emojiMatcher = emojiPattern.matcher(this)
    while (emojiMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(emojiMatcher.start(), emojiMatcher.end()),
                type = PATTERN_TYPE_EMOJI,
                group0 = emojiMatcher.group(),
                group1 = emojiMatcher.group(1),
                group2 = emojiMatcher.group(1)
            )
        )
    }
    val allPattern = Pattern.compile(PATTERN_ALL)
    val allMatcher = allPattern.matcher(this)
    while (allMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(allMatcher.start(), allMatcher.end()),
                type = PATTERN_TYPE_ALL,
                group0 = allMatcher.group(),
                group1 = allMatcher.group(1),
                group2 = allMatcher.group(1)
            )
        )
    }
    val herePattern = Pattern.compile(PATTERN_HERE)
    val hereMatcher = herePattern.matcher(this)
    while (hereMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(hereMatcher.start(), hereMatcher.end()),
                type = PATTERN_TYPE_HERE,
                group0 = hereMatcher.group(),
                group1 = hereMatcher.group(1),
                group2 = hereMatcher.group(1)
            )
        )
    }
    val rolePattern = Pattern.compile(PATTERN_ROLE)
    val roleMatcher = rolePattern.matcher(this)
    while (roleMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(roleMatcher.start(), roleMatcher.end()),
                type = PATTERN_TYPE_ROLE,
                group0 = roleMatcher.group(),
                group1 = roleMatcher.group(1),
                group2 = roleMatcher.group(1)
            )
        )
    }
    val kmojiPattern = Pattern.compile(PATTERN_KMOJI)
    val kmojiMatcher = kmojiPattern.matcher(this)
    while (kmojiMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(kmojiMatcher.start(), kmojiMatcher.end()),
                type = PATTERN_TYPE_KMOJI,
                group0 = kmojiMatcher.group(),
                group1 = kmojiMatcher.group(1),
                group2 = kmojiMatcher.group(2)
            )
        )
    }
    val channelPattern = Pattern.compile(PATTERN_CHANNEL)
    val channelMatcher = channelPattern.matcher(this)
    while (channelMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(channelMatcher.start(), channelMatcher.end()),
                type = PATTERN_TYPE_CHANNEL,
                group0 = channelMatcher.group(),
                group1 = channelMatcher.group(1),
                group2 = channelMatcher.group(1)
            )
        )
    }
    // Items are appended grouped by kind, so this sort is what gives callers document order;
    // sortBy is stable, so two items with the same start keep their scan order.
    if (itemList.size > 1) itemList.sortBy { it.range.start }
    return itemList
}

/**
 * Same as getSpanItems but scans only emoji tokens.
 */
fun String?.getEmojiSpanItems(): List<SpanItem> {
    if (isNullOrBlank()) return emptyList()
    val itemList = mutableListOf<SpanItem>()

    val emojiPattern = Pattern.compile(PATTERN_EMOJI)
    val emojiMatcher = emojiPattern.matcher(this)
    while (emojiMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(emojiMatcher.start(), emojiMatcher.end()),
                type = PATTERN_TYPE_EMOJI,
                group0 = emojiMatcher.group(),
                group1 = emojiMatcher.group(1),
                group2 = emojiMatcher.group(1)
            )
        )
    }

    if (itemList.size > 1) itemList.sortBy { it.range.start }
    return itemList
}

/**
 * Rewrites each kmoji image in the styled text as a "[:name:id]" token and returns plain text. The
 * name is found in kmojis by matching the map's "id" entry. It works on the HTML form, so the
 * image tags can be found as text.
 */
fun Spanned.replaceSrcToKmoji(kmojis: List<Map<String, String>>): String {
    var endIndex = 0
    val html = Html.toHtml(this)
    var text = ""
    val pattern = Pattern.compile(PATTERN_KMOJI_SRC)
    val matcher = pattern.matcher(html)
    val itemList = mutableListOf<SpanItem>()
    while (matcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(matcher.start(), matcher.end()),
                type = PATTERN_TYPE_KMOJI_SRC,
                group0 = matcher.group(),
                group1 = matcher.group(1),
                group2 = matcher.group(1)
            )
        )
    }
    if (itemList.size > 1) itemList.sortBy { it.range.start }
    itemList.forEach {
        // Copies the HTML between the previous tag and this one without change.
        if (it.range.start > endIndex) text += html.substring(endIndex, it.range.start)
        endIndex = it.range.end
        when (it.type) {
            PATTERN_TYPE_KMOJI_SRC -> {
                val id = it.group1.replace("\u2002", " ")
                // An id with no entry in kmojis still produces a token, with "_" as its name.
                val name = kmojis.firstOrNull() { k -> k["id"] == id }?.get("name") ?: "_"
                text += "[:$name:$id]"
            }
        }
    }
    if (html.length > endIndex) text += html.substring(endIndex)
    // Parsing back to text drops the remaining markup. The trailing "\n\n" is removed first and
    // then a single trailing space.
    return Html.fromHtml(text).toString().removeSuffix("\n\n").removeSuffix(" ")
}

/**
 * Removes U+2002 first, so that after spaces become U+2002 every U+2002 in the result stands for a
 * space; replaceSrcToKmoji reverses this on ids. The result holds no ':', '#' or '@', which
 * delimit the tokens above.
 */
fun String?.filterPaperiSpecialCharacter(): String {
    return orEmpty().replace("\u2002", "").replace(":", "")
        .replace("#", "").replace("@", "").replace(" ", "\u2002")
}

/**
 * Lays the text out 10000 px wide, so lines break only at newlines or past that width, and returns
 * the widest line. Empty text gives one line of width 0.
 */
fun CharSequence.width(paint: Paint): Float {
    val layout = StaticLayout(
        this,
        TextPaint(paint),
        10000,
        Layout.Alignment.ALIGN_NORMAL,
        1.0F,
        0.0F,
        false
    )
    var max = 0f
    for (i in 0 until layout.lineCount) {
        max = maxOf(max, layout.getLineWidth(i))
    }
    return max
}

/**
 * Finds "{{#digit}}" channel type markers and "{{name}}" channel name markers, ordered by start
 * offset.
 */
fun String?.getLogSpanItems(): List<SpanItem> {
    if (isNullOrBlank()) return emptyList()
    val itemList = mutableListOf<SpanItem>()
    val logChannelTypePattern = Pattern.compile(PATTERN_LOG_CHANNEL_TYPE)
    val logChannelTypeMatcher = logChannelTypePattern.matcher(this)
    while (logChannelTypeMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(logChannelTypeMatcher.start(), logChannelTypeMatcher.end()),
                type = PATTERN_TYPE_LOG_CHANNEL_TYPE,
                group0 = logChannelTypeMatcher.group(),
                group1 = logChannelTypeMatcher.group(1),
                group2 = logChannelTypeMatcher.group(1)
            )
        )
    }
    val logChannelNamePattern = Pattern.compile(PATTERN_LOG_CHANNEL_NAME)
    val logChannelNameMatcher = logChannelNamePattern.matcher(this)
    while (logChannelNameMatcher.find()) {
        itemList.add(
            SpanItem(
                range = Range(logChannelNameMatcher.start(), logChannelNameMatcher.end()),
                type = PATTERN_TYPE_LOG_CHANNEL_NAME,
                group0 = logChannelNameMatcher.group(),
                group1 = logChannelNameMatcher.group(1),
                group2 = logChannelNameMatcher.group(1)
            )
        )
    }
    itemList.sortBy { it.range.start }
    return itemList
}

/**
 * Builds a log remark. Type markers become "#digit", with an icon for types 2 and 3, and name
 * markers become the bare name in highlightColor, each preceded by a space. For "Moved
 * {{#2}}{{General}} now" the result is "Moved  #2 General now", with the icon set on "#2" and the
 * color on "General".
 */
fun String?.toLogRemark(
    voiceDrawable: Int,
    textDrawable: Int,
    highlightColor: Int
): SpannableStringBuilder {
    val spannableStringBuilder = SpannableStringBuilder()
    val remarkText = this.orEmpty()
    var lastEndIndex = 0
    val spanItems = remarkText.getLogSpanItems()
    spanItems.forEach { spanItem ->
        if (spanItem.range.start > lastEndIndex) {
            val content = remarkText.substring(lastEndIndex, spanItem.range.start)
            // Gap text after the first item gets a leading space. At the start no space is added,
            // so leading text is copied as it is.
            if (lastEndIndex != 0) {
                spannableStringBuilder.append(" ")
            }
            spannableStringBuilder.append(content)
        }
        // Adjacent markers leave no gap, so the next item appends nothing before its own space.
        lastEndIndex = spanItem.range.end
        when (spanItem.type) {
            PATTERN_TYPE_LOG_CHANNEL_TYPE -> {
                spannableStringBuilder.append(" ")
                val logType = "#${spanItem.group1}"
                val start = spannableStringBuilder.length
                spannableStringBuilder.append(logType)
                val end = spannableStringBuilder.length
                // A non-numeric or other type digit leaves the "#digit" text with no image span.
                val iconDrawableId = when (spanItem.group1.toIntOrNull()) {
                    2 -> textDrawable
                    3 -> voiceDrawable
                    else -> null
                }
                iconDrawableId?.let { id ->
                    spannableStringBuilder.setSpan(
                        CenteredImageSpan(
                            Core.instance,
                            id
                        ),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            PATTERN_TYPE_LOG_CHANNEL_NAME -> {
                spannableStringBuilder.append(" ")
                val channelName = spanItem.group1.toString()
                val start = spannableStringBuilder.length
                spannableStringBuilder.append(channelName)
                val end = spannableStringBuilder.length
                spannableStringBuilder.setSpan(
                    ForegroundColorSpan(highlightColor),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
    // Copies any text after the last marker; with no markers this is the whole remark.
    if (remarkText.length > lastEndIndex) {
        spannableStringBuilder.append(remarkText.substring(lastEndIndex))
    }
    return spannableStringBuilder
}
