package com.briribex.android.animationdesk.model;

/**
 * A sound clip of a project. KMAD only declares its list of them; nothing reads or writes one yet.
 */
public class KMADAudio {
}
