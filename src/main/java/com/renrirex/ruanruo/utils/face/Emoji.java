package com.renrirex.ruanruo.utils.face;

/**
 * One face: its drawable id, the text token it stands for in messages, and the drawable's name.
 */
public class Emoji {

    private int id;
    private String character;
    private String faceName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }
}
