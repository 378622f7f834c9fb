package com.brisarix.zcast.model;

public class ITunesEntry {
}
