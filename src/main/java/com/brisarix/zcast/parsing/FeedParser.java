package com.brisarix.zcast.parsing;

public class FeedParser {
}
