/*
 * Eight named constants with no fields or behaviour of their own.
 */
package com.philips.simplyshare.pojo;

public enum OffsetFloor {

    none,
    save_first_floor,
    save_second_floor,
    add_last,
    remove_last,
    clear_and_add,
    install_first_floor,
    install_second_floor;


}
