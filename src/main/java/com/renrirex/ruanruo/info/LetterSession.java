package com.renrirex.ruanruo.info;

/**
 * A chat session handed to the chat screens; it is read back as a Letter.
 */
public class LetterSession extends Letter {
}
