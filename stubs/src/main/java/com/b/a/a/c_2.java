// Plain stand-in for an obfuscated library class (com.b.a.a.c) that only types an unused MainActivity field.
package com.b.a.a;

public class c_2 {
}
