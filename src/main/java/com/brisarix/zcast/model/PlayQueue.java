package com.brisarix.zcast.model;

public class PlayQueue {
}
