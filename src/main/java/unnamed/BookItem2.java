/*
 * Holds one user's profile and reading preferences as public mutable fields, and the setters
 * assign their values directly. Only setEncToken cleans its input. The defaults are right-hand use
 * 1, "normal" colour mode, list display, an empty encrypted token and index -1, so a new instance
 * has usable preferences before any setter runs.
 */
package unnamed;

public final class BookItem2 {
    public String userId;
    public String userName;
    public String token;
    public String firstName;
    public String lastName;
    public int gender;
    public String birthday;
    public int rating;
    public String email;
    public int useRightHand = 1;
    public int position = 0;
    public int retryCount = 0;
    public String colorMode = "normal";
    public boolean showAsList = true;
    public String encToken = "";
    /**
     * Starts at -1 and changes only through setIndex or a direct write to the field.
     */
    public int index = -1;
    // users.orientation, users.rate_app_shown, users.mybooks_version, users.bundleType
    public int orientationMode;
    public int hasRateAppShown;
    public int myBooksVersion;
    public int bundleType;

    /**
     * The constructor assigns showAsList again after its field initializer. The two fixed strings
     * differ, so the else branch runs and the value stays true.
     */
    public BookItem2() {
        if ("CLB".equals("APP")) {
            this.showAsList = false;
        } else {
            this.showAsList = true;
        }
    }

    public final String getUserName() {
        return this.userName;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setFirstName(String s) {
        this.firstName = s;
    }

    public final void setToken(String s) {
        this.token = s;
    }

    public final void setBirthday(String s) {
        this.birthday = s;
    }

    public final void setEmail(String s) {
        this.email = s;
    }

    public final void setColorMode(String s) {
        this.colorMode = s;
    }

    // ค่า null หรือข้อความ "null" จาก server ให้เป็นค่าว่าง
    public final void setEncToken(String s) {
        // equalsIgnoreCase also turns "NULL" or "Null" into an empty string. Any other value,
        // including whitespace, is stored as given.
        if (s == null || s.equalsIgnoreCase("null")) {
            this.encToken = "";
            return;
        }
        this.encToken = s;
    }

    public final void setGender(int n) {
        this.gender = n;
    }

    public final void setLastName(String s) {
        this.lastName = s;
    }

    public final void setUseRightHand(int n) {
        this.useRightHand = n;
    }

    public final void setRating(int n) {
        this.rating = n;
    }

    public final void setUserId(String s) {
        this.userId = s;
    }

    public final void setUserName(String s) {
        this.userName = s;
    }

    public final void setIndex(int n) {
        this.index = n;
    }

    public final void setMyBooksVersion(int n) {
        this.myBooksVersion = n;
    }

    public final void setBundleType(int n) {
        this.bundleType = n;
    }

}
