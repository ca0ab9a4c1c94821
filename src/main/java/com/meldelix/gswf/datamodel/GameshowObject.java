package com.meldelix.gswf.datamodel;

import com.meldelix.wfframework.datamodel.WFModelObject;

/**
 * The class represents an example of a data model object.
 */
public class GameshowObject extends WFModelObject {
    
    /**
     * Constructor with default foo and bar values
     * @param pGameId   Id of the game
     * @param pUserId   Id of the user
     */
    public GameshowObject(long pGameId, long pUserId) {
        // The primary key is left to the no-argument base constructor; only the
        // three-argument-plus-key form passes one explicitly.
        super();
        
        mUserId = pUserId;
        mGameId = pGameId;
        
        // -1 marks foo and bar as not yet set, so callers can tell a fresh object from one given
        // real data.
        mFoo = -1;
        mBar = -1;

    }
    
    /**
     * Constructor without a primary key
     * @param pGameId   Id of the game
     * @param pUserId   Id of the user
     * @param pFoo      Foo
     * @param pBar      Bar
     */
    public GameshowObject(long pGameId, long pUserId, int pFoo, int pBar) {
        super();
        
        mUserId = pUserId;
        mGameId = pGameId;
        
        mFoo = pFoo;
        mBar = pBar;

    }

    /**
     * Constructor with a primary key
     * @param primaryKey    Primary key of data
     * @param pGameId       Id of the game
     * @param pUserId       Id of the user
     * @param pFoo          Foo
     * @param pBar          Bar
     */
    public GameshowObject(int primaryKey, long pGameId, long pUserId, int pFoo, int pBar) {
        // The key is handed to the base class, which getPrimaryKey() in toString() reads back.
        super(primaryKey);
        
        mUserId = pUserId;
        mGameId = pGameId;
        
        mFoo = pFoo;
        mBar = pBar;
    }

    /**
     * @return      Id of the game associated with this object
     */
    public long getGameId() {
        return mGameId;
    }

    /**
     * @return      Id of the user associated with this object
     */
    public long getUserId() {
        return mUserId;
    }
    
    /**
     * @return      Foo!
     */
    public int getFoo() {
        return mFoo;
    }
    
    /**
     * @return      Bar!
     */
    public int getBar() {
        return mBar;
    }

    /**
     * Set the non-id data persisted by this object
     * @param pFoo      Foo
     * @param pBar      Bar
     */
    public void setData(int pFoo, int pBar) {
        // Only foo and bar can change after construction; user and game ids are final and fix the
        // object's identity.
        mFoo = pFoo;
        mBar = pBar;
    }
    /**
     * Server id of this object; -1 for none.
     */
    @Override
    public long getServerId() {
        // Always -1: this object never carries a server id, whatever data it holds.
        return -1;
    }

    /**
     * Provides a string description to display the attributes of this piece of data
     * @return          String representation of this object
     */
    @Override
    public String toString() {
        // Output is one field per line, each ending in a newline, e.g. "Foo = -1\n" for a
        // default-constructed object.
        StringBuilder    sb = new StringBuilder();
        sb.append("SAMPLE OBJECT").append("\n");
        sb.append("PK = ").append(getPrimaryKey()).append("\n");
        sb.append("User Id = ").append(mUserId).append("\n");
        sb.append("Game Id = ").append(mGameId).append("\n");
        sb.append("Foo = ").append(mFoo).append("\n");
        sb.append("Bar = ").append(mBar).append("\n");

        return sb.toString();
    }


    /** Id of the user associated with this object */
    private final long mUserId;
    /** Id of the game associated with this object */
    private final long mGameId;
    /** Foo */
    private int mFoo;
    /** Bar */
    private int mBar;


}
