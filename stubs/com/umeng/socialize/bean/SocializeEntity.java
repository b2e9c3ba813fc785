// Stand-in for the Umeng social SDK: the entity passed to callbacks (carries nothing).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
