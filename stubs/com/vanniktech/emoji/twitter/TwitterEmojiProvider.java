// Stand-in for emoji-twitter's TwitterEmojiProvider (com.vanniktech.emoji.twitter), which no registry here
// serves at any version: an EmojiProvider of the served emoji 0.8.0 that hands on the categories of the
// served emoji-google 0.8.0, so the emoji shown are Google's drawings rather than Twitter's.
package com.vanniktech.emoji.twitter;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

public final class TwitterEmojiProvider implements EmojiProvider {
    private final EmojiProvider provider = new GoogleEmojiProvider();

    public TwitterEmojiProvider() {
    }

    @Override
    public EmojiCategory[] getCategories() {
        return provider.getCategories();
    }
}
