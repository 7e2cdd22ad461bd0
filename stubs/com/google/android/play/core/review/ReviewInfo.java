// Stand-in for the in-app review service's review info: the ticket a granted review flow hands on.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
