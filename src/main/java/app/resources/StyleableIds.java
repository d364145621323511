/*
 * Two kinds of fixed data: a long run of int constants holding small non-negative values from 0 to
 * 64, and int arrays of large values. The class declares no methods, so nothing here reads,
 * combines or checks these members. The scalar fields are compile-time constants, so Java copies
 * each value into every class that reads it when that class is compiled, and a changed value needs
 * those classes rebuilt as well. The arrays are not constant expressions and are read through
 * their fields at run time. Every array lists its values in strictly ascending order, with no
 * repeats inside one array.
 */
package app.resources;

/**
 * Final and all-static, so members are read through the class name and no instance is needed to
 * use them.
 */
public final class StyleableIds
{

  /**
   * Holds 23, as do indexE5, indexG3 and indexN4, so a value alone never picks out one constant;
   * always refer to the name.
   */
  public static final int indexA0 = 23;

  /**
   * Uppercase names ending in 1 run A1 = 5 up to H1 = 12 by ones, then I1 = 15 and J1 = 16, so
   * values cannot be filled in by counting names.
   */
  public static final int indexA1 = 5;

  public static final int indexA2 = 8;

  /**
   * Uppercase names ending in 3 climb by one from A3 = 17 to J3 = 26, then continue at K3 = 29.
   */
  public static final int indexA3 = 17;

  public static final int indexA4 = 10;

  /**
   * Names ending in 5 climb by one with no break from A5 = 19 to Z5 = 44, one value per uppercase
   * letter.
   */
  public static final int indexA5 = 19;

  public static final int indexB = 1;

  public static final int indexB0 = 24;

  public static final int indexB1 = 6;

  public static final int indexB2 = 9;

  public static final int indexB3 = 18;

  /**
   * Uppercase names ending in 4 climb by one from A4 = 10 to P4 = 25 before the run breaks.
   */
  public static final int indexB4 = 11;

  public static final int indexB5 = 20;

  public static final int indexC = 2;

  public static final int indexC0 = 25;

  public static final int indexC1 = 7;

  /**
   * Holds 19, the same as indexA5, indexJ4 and indexn2; these remain separate constants, so
   * renumbering one leaves the others unchanged.
   */
  public static final int indexC3 = 19;

  public static final int indexC4 = 12;

  public static final int indexC5 = 21;

  public static final int indexD = 3;

  public static final int indexD0 = 26;

  public static final int indexD1 = 8;

  /**
   * Names ending in 2 start at D2 = 0 and climb by one to M2 = 9, then begin again at O2 = 0 and
   * P2 = 1.
   */
  public static final int indexD2 = 0;

  public static final int indexD3 = 20;

  public static final int indexD4 = 13;

  public static final int indexD5 = 22;

  public static final int indexE = 4;

  public static final int indexE0 = 27;

  public static final int indexE1 = 9;

  public static final int indexE2 = 1;

  public static final int indexE3 = 21;

  public static final int indexE4 = 14;

  public static final int indexE5 = 23;

  public static final int indexF = 5;

  public static final int indexF0 = 28;

  public static final int indexF1 = 10;

  public static final int indexF2 = 2;

  public static final int indexF3 = 22;

  public static final int indexF4 = 15;

  public static final int indexF5 = 24;

  public static final int indexG = 6;

  public static final int indexG0 = 29;

  public static final int indexG1 = 11;

  public static final int indexG2 = 3;

  public static final int indexG3 = 23;

  public static final int indexG4 = 16;

  public static final int indexG5 = 25;

  public static final int indexH = 7;

  public static final int indexH0 = 30;

  public static final int indexH1 = 12;

  public static final int indexH2 = 4;

  public static final int indexH3 = 24;

  public static final int indexH4 = 17;

  public static final int indexH5 = 26;

  public static final int indexI = 8;

  public static final int indexI0 = 31;

  public static final int indexI1 = 15;

  public static final int indexI2 = 5;

  public static final int indexI3 = 25;

  public static final int indexI4 = 18;

  public static final int indexI5 = 27;

  public static final int indexJ0 = 32;

  public static final int indexJ1 = 16;

  public static final int indexJ2 = 6;

  public static final int indexJ3 = 26;

  public static final int indexJ4 = 19;

  public static final int indexJ5 = 28;

  /**
   * The single-letter uppercase run begins again here at 0 and climbs by one to Z = 15, so indexB
   * and indexL both hold 1.
   */
  public static final int indexK = 0;

  public static final int indexK0 = 33;

  public static final int indexK2 = 7;

  public static final int indexK3 = 29;

  public static final int indexK4 = 20;

  /**
   * Holds 29, the same as indexK3 just above; editing either does not affect the other.
   */
  public static final int indexK5 = 29;

  public static final int indexL = 1;

  public static final int indexL0 = 34;

  public static final int indexL1 = 0;

  public static final int indexL2 = 8;

  public static final int indexL3 = 30;

  public static final int indexL4 = 21;

  public static final int indexL5 = 30;

  public static final int indexM = 2;

  public static final int indexM0 = 35;

  public static final int indexM2 = 9;

  public static final int indexM3 = 31;

  public static final int indexM4 = 22;

  public static final int indexM5 = 31;

  public static final int indexN = 3;

  public static final int indexN0 = 36;

  public static final int indexN1 = 0;

  public static final int indexN3 = 32;

  public static final int indexN4 = 23;

  public static final int indexN5 = 32;

  public static final int indexO = 4;

  public static final int indexO0 = 37;

  public static final int indexO1 = 1;

  public static final int indexO2 = 0;

  public static final int indexO3 = 33;

  public static final int indexO4 = 24;

  public static final int indexO5 = 33;

  public static final int indexP = 5;

  /**
   * Uppercase names ending in 0 climb by one from A0 = 23 to O0 = 37, then go on at P0 = 39, Q0 =
   * 40 and R0 = 41; 38 is held by indexT5 instead.
   */
  public static final int indexP0 = 39;

  public static final int indexP2 = 1;

  public static final int indexP4 = 25;

  public static final int indexP5 = 34;

  public static final int indexQ = 6;

  public static final int indexQ0 = 40;

  public static final int indexQ1 = 0;

  /**
   * Q3, S3, U3 and W3 all hold 0, after which X3, Y3 and Z3 count 1, 2 and 3.
   */
  public static final int indexQ3 = 0;

  public static final int indexQ5 = 35;

  public static final int indexR = 7;

  public static final int indexR0 = 41;

  public static final int indexR1 = 1;

  public static final int indexR2 = 0;

  /**
   * R4 through Z4 start over at 0 and count up to 8, one per letter.
   */
  public static final int indexR4 = 0;

  public static final int indexR5 = 36;

  public static final int indexS = 8;

  public static final int indexS1 = 2;

  public static final int indexS2 = 1;

  public static final int indexS3 = 0;

  public static final int indexS4 = 1;

  public static final int indexS5 = 37;

  public static final int indexT = 9;

  /**
   * Names ending in 0 start over here: T0 to Z0 count 0 to 6, a0 and b0 hold 16 and 17, and d0 to
   * z0 start again at 0 and climb to 22.
   */
  public static final int indexT0 = 0;

  public static final int indexT4 = 2;

  public static final int indexT5 = 38;

  public static final int indexU = 10;

  public static final int indexU0 = 1;

  public static final int indexU1 = 0;

  public static final int indexU2 = 0;

  public static final int indexU3 = 0;

  public static final int indexU4 = 3;

  public static final int indexU5 = 39;

  public static final int indexV = 11;

  public static final int indexV0 = 2;

  public static final int indexV2 = 1;

  public static final int indexV4 = 4;

  public static final int indexV5 = 40;

  public static final int indexW = 12;

  public static final int indexW0 = 3;

  public static final int indexW1 = 0;

  public static final int indexW3 = 0;

  public static final int indexW4 = 5;

  public static final int indexW5 = 41;

  public static final int indexX = 13;

  public static final int indexX0 = 4;

  public static final int indexX1 = 1;

  public static final int indexX2 = 0;

  public static final int indexX3 = 1;

  public static final int indexX4 = 6;

  public static final int indexX5 = 42;

  public static final int indexY = 14;

  public static final int indexY0 = 5;

  public static final int indexY1 = 2;

  public static final int indexY2 = 1;

  public static final int indexY3 = 2;

  public static final int indexY4 = 7;

  public static final int indexY5 = 43;

  public static final int indexZ = 15;

  public static final int indexZ0 = 6;

  public static final int indexZ1 = 3;

  public static final int indexZ2 = 2;

  public static final int indexZ3 = 3;

  public static final int indexZ4 = 8;

  public static final int indexZ5 = 44;

  public static final int indexa0 = 16;

  public static final int indexa2 = 4;

  public static final int indexa4 = 4;

  /**
   * Holds 9 rather than following Z5 = 44; that run carries on in the names ending in 6, starting
   * with a6 = 45.
   */
  public static final int indexa5 = 9;

  public static final int indexa6 = 45;

  public static final int indexb = 0;

  public static final int indexb0 = 17;

  public static final int indexb1 = 0;

  public static final int indexb2 = 5;

  public static final int indexb3 = 0;

  public static final int indexb4 = 5;

  public static final int indexb5 = 10;

  public static final int indexb6 = 46;

  public static final int indexc = 1;

  public static final int indexc1 = 1;

  public static final int indexc2 = 6;

  public static final int indexc3 = 1;

  public static final int indexc4 = 6;

  /**
   * b5 = 10, c5 = 12 and d5 = 14 step by two, unlike the runs of one step around them.
   */
  public static final int indexc5 = 12;

  public static final int indexc6 = 47;

  public static final int indexd = 2;

  public static final int indexd0 = 0;

  public static final int indexd1 = 2;

  public static final int indexd2 = 7;

  public static final int indexd3 = 2;

  public static final int indexd4 = 7;

  public static final int indexd5 = 14;

  public static final int indexd6 = 48;

  public static final int indexe = 3;

  public static final int indexe0 = 1;

  public static final int indexe2 = 8;

  public static final int indexe4 = 8;

  public static final int indexe6 = 49;

  public static final int indexf = 4;

  public static final int indexf0 = 2;

  public static final int indexf1 = 0;

  public static final int indexf2 = 9;

  public static final int indexf3 = 0;

  public static final int indexf4 = 9;

  /**
   * From f5 the names ending in 5 start over at 0; h5 is also 0, and i5 to z5 then climb by one
   * from 1 to 18.
   */
  public static final int indexf5 = 0;

  public static final int indexf6 = 50;

  public static final int indexg = 5;

  public static final int indexg0 = 3;

  public static final int indexg1 = 1;

  public static final int indexg2 = 10;

  public static final int indexg3 = 1;

  public static final int indexg6 = 51;

  public static final int indexh = 6;

  public static final int indexh0 = 4;

  public static final int indexh2 = 11;

  public static final int indexh3 = 2;

  public static final int indexh4 = 0;

  public static final int indexh5 = 0;

  public static final int indexh6 = 52;

  public static final int indexi = 7;

  public static final int indexi0 = 5;

  public static final int indexi1 = 0;

  public static final int indexi2 = 12;

  public static final int indexi4 = 1;

  public static final int indexi5 = 1;

  public static final int indexi6 = 53;

  public static final int indexj0 = 6;

  public static final int indexj1 = 1;

  public static final int indexj2 = 13;

  public static final int indexj3 = 0;

  public static final int indexj4 = 2;

  public static final int indexj5 = 2;

  public static final int indexj6 = 54;

  public static final int indexk = 0;

  public static final int indexk0 = 7;

  public static final int indexk1 = 2;

  public static final int indexk2 = 14;

  public static final int indexk3 = 1;

  public static final int indexk4 = 3;

  public static final int indexk5 = 3;

  /**
   * The run ending in 6 climbs by one from a6 = 45 to j6 = 54, then resumes at k6 = 57 and reaches
   * r6 = 64, the largest value among all index constants.
   */
  public static final int indexk6 = 57;

  public static final int indexl = 1;

  public static final int indexl0 = 8;

  public static final int indexl2 = 15;

  public static final int indexl3 = 2;

  public static final int indexl4 = 4;

  public static final int indexl5 = 4;

  public static final int indexl6 = 58;

  public static final int indexm = 2;

  public static final int indexm0 = 9;

  public static final int indexm1 = 0;

  public static final int indexm2 = 16;

  public static final int indexm3 = 3;

  public static final int indexm4 = 5;

  public static final int indexm5 = 5;

  public static final int indexm6 = 59;

  public static final int indexn0 = 10;

  public static final int indexn1 = 2;

  /**
   * Lowercase names ending in 2 climb by one from a2 = 4 to m2 = 16, then n2 = 19 and o2 = 20.
   */
  public static final int indexn2 = 19;

  public static final int indexn3 = 4;

  public static final int indexn4 = 6;

  public static final int indexn5 = 6;

  public static final int indexn6 = 60;

  public static final int indexo = 0;

  public static final int indexo0 = 11;

  public static final int indexo1 = 3;

  public static final int indexo2 = 20;

  public static final int indexo3 = 5;

  public static final int indexo4 = 7;

  public static final int indexo5 = 7;

  public static final int indexo6 = 61;

  public static final int indexp = 1;

  public static final int indexp0 = 12;

  public static final int indexp1 = 4;

  public static final int indexp3 = 6;

  public static final int indexp5 = 8;

  public static final int indexp6 = 62;

  public static final int indexq = 2;

  public static final int indexq0 = 13;

  public static final int indexq1 = 5;

  /**
   * After o2 = 20 the lowercase run ending in 2 starts over, with q2, r2 and s2 holding 0, 1 and
   * 2.
   */
  public static final int indexq2 = 0;

  public static final int indexq3 = 7;

  public static final int indexq4 = 0;

  public static final int indexq5 = 9;

  public static final int indexq6 = 63;

  public static final int indexr = 3;

  public static final int indexr0 = 14;

  public static final int indexr2 = 1;

  public static final int indexr3 = 8;

  public static final int indexr4 = 1;

  public static final int indexr5 = 10;

  public static final int indexr6 = 64;

  public static final int indexs = 4;

  public static final int indexs0 = 15;

  public static final int indexs1 = 0;

  public static final int indexs2 = 2;

  public static final int indexs3 = 9;

  public static final int indexs4 = 2;

  public static final int indexs5 = 11;

  public static final int indext = 5;

  public static final int indext0 = 16;

  public static final int indext1 = 1;

  public static final int indext3 = 10;

  public static final int indext4 = 3;

  public static final int indext5 = 12;

  /**
   * t6, u6 and v6 hold 0, 1 and 2, far below r6 = 64, so a shared suffix does not mean a shared
   * range.
   */
  public static final int indext6 = 0;

  public static final int indexu = 6;

  public static final int indexu0 = 17;

  public static final int indexu2 = 1;

  public static final int indexu3 = 11;

  public static final int indexu4 = 4;

  public static final int indexu5 = 13;

  public static final int indexu6 = 1;

  public static final int indexv = 7;

  public static final int indexv0 = 18;

  public static final int indexv1 = 0;

  public static final int indexv2 = 2;

  public static final int indexv3 = 12;

  public static final int indexv4 = 5;

  public static final int indexv5 = 14;

  public static final int indexv6 = 2;

  public static final int indexw = 8;

  public static final int indexw0 = 19;

  public static final int indexw1 = 1;

  public static final int indexw2 = 3;

  public static final int indexw3 = 13;

  public static final int indexw4 = 6;

  public static final int indexw5 = 15;

  public static final int indexx = 9;

  public static final int indexx0 = 20;

  public static final int indexx1 = 2;

  public static final int indexx2 = 4;

  public static final int indexx3 = 14;

  public static final int indexx4 = 7;

  public static final int indexx5 = 16;

  public static final int indexy = 10;

  public static final int indexy0 = 21;

  public static final int indexy1 = 3;

  public static final int indexy2 = 6;

  public static final int indexy3 = 15;

  public static final int indexy4 = 8;

  public static final int indexy5 = 17;

  public static final int indexz = 11;

  public static final int indexz0 = 22;

  public static final int indexz1 = 4;

  public static final int indexz2 = 7;

  public static final int indexz3 = 16;

  public static final int indexz4 = 9;

  public static final int indexz5 = 18;

  /**
   * Eight values. Array values fall into two bands, 16842766 to 16844165 and 2130968612 to
   * 2130969806, and ascending order puts any lower-band values first in every array.
   */
  public static final int[] attrsA = {
    16842964, 16843919, 16844096, 2130969014, 2130969037,
    2130969310, 2130969311, 2130969579
  };

  /**
   * Three consecutive values, 2130969305 to 2130969307.
   */
  public static final int[] attrsJ = {
    2130969305, 2130969306, 2130969307
  };

  /**
   * Twelve values; adjacent pairs such as 2130969156, 2130969157 occur, but the array is not one
   * contiguous range.
   */
  public static final int[] attrsN = {
    2130968646, 2130968656, 2130968657, 2130968659, 2130968660,
    2130968661, 2130969156, 2130969157, 2130969375, 2130969437,
    2130969778, 2130969779
  };

  /**
   * Nine values, only the first from the lower band.
   */
  public static final int[] attrsBigA = {
    16843065, 2130969146, 2130969179, 2130969388, 2130969534,
    2130969536, 2130969756, 2130969759, 2130969761
  };

  /**
   * Nineteen values, three from the lower band; positions run 0 to 18.
   */
  public static final int[] attrsBigJ = {
    16843039, 16843040, 16843840, 2130968654, 2130968668,
    2130968669, 2130968670, 2130968671, 2130968672, 2130968674,
    2130968675, 2130968676, 2130969135, 2130969449, 2130969451,
    2130969452, 2130969455, 2130969528, 2130969531
  };

  /**
   * Forty-two values, seven from the lower band, so positions run 0 to 41.
   */
  public static final int[] attrsc0 = {
    16842804, 16842901, 16842904, 16842923, 16843039,
    16843087, 16843237, 2130968788, 2130968789, 2130968792,
    2130968793, 2130968795, 2130968796, 2130968797, 2130968799,
    2130968800, 2130968801, 2130968802, 2130968803, 2130968804,
    2130968805, 2130968810, 2130968811, 2130968812, 2130968814,
    2130968833, 2130968834, 2130968835, 2130968836, 2130968837,
    2130968838, 2130968839, 2130969028, 2130969147, 2130969160,
    2130969164, 2130969509, 2130969528, 2130969531, 2130969541,
    2130969689, 2130969704
  };

  /**
   * Seven values; 2130969525 and 2130969548 also appear in attrsp2.
   */
  public static final int[] attrsS0 = {
    2130968787, 2130968806, 2130968807, 2130968808, 2130969525,
    2130969547, 2130969548
  };

  public static final int[] attrsa1 = {
    2130969180, 2130969182, 2130969183
  };

  public static final int[] attrse1 = {
    2130968829, 2130968832
  };

  /**
   * 2130969363 here is also the only element of attrsP3.
   */
  public static final int[] attrsh1 = {
    2130968830, 2130969363, 2130969526
  };

  /**
   * Six values; 2130969014 also appears in attrsA, attrsu1, attrsV1, attrsi3 and attrsg4.
   */
  public static final int[] attrsl1 = {
    2130968843, 2130969014, 2130969047, 2130969147, 2130969541,
    2130969545
  };

  /**
   * Two values; the first is also the sole element of attrsK1.
   */
  public static final int[] attrsr1 = {
    2130968666, 2130968667
  };

  /**
   * Seventeen values, only the first from the lower band.
   */
  public static final int[] attrsu1 = {
    16842766, 2130968654, 2130968655, 2130968680, 2130969014,
    2130969028, 2130969059, 2130969060, 2130969147, 2130969158,
    2130969377, 2130969485, 2130969509, 2130969528, 2130969531,
    2130969541, 2130969775
  };

  public static final int[] attrsK1 = {
    2130968666
  };

  public static final int[] attrsM1 = {
    2130969210, 2130969314
  };

  public static final int[] attrsP1 = {
    16843017, 16843264, 2130969125
  };

  /**
   * A single lower-band value, so its only position is 0.
   */
  public static final int[] attrsT1 = {
    16843296
  };

  /**
   * Twenty-one values; 16843191 to 16843194 also open attrsC2, and 2130968925 fills the one gap in
   * the range held by attrsV3.
   */
  public static final int[] attrsV1 = {
    16842964, 16843191, 16843192, 16843193, 16843194,
    16843237, 2130968654, 2130968655, 2130968925, 2130969014,
    2130969159, 2130969161, 2130969162, 2130969163, 2130969165,
    2130969166, 2130969509, 2130969528, 2130969531, 2130969581,
    2130969582
  };

  public static final int[] attrsp2 = {
    2130968786, 2130969525, 2130969548
  };

  public static final int[] attrst2 = {
    16843277, 2130968966, 2130968967, 2130968968, 2130968969,
    2130969436, 2130969495, 2130969804, 2130969805, 2130969806
  };

  public static final int[] attrsC2 = {
    16843191, 16843192, 16843193, 16843194, 2130969191,
    2130969203, 2130969204, 2130969211, 2130969212, 2130969216
  };

  /**
   * Same contents as attrsQ2 below, yet a separate array object, so element writes to one are not
   * seen in the other.
   */
  public static final int[] attrsN2 = {
    2130968711, 2130969776
  };

  public static final int[] attrsQ2 = {
    2130968711, 2130969776
  };

  /**
   * Only the pair 2130969528, 2130969531, which also appears in attrsBigJ, attrsc0, attrsu1,
   * attrsV1, attrsi3 and attrsg5.
   */
  public static final int[] attrsT2 = {
    2130969528, 2130969531
  };

  /**
   * Shares its last two values with attrsa3 and differs from it only in the first.
   */
  public static final int[] attrsW2 = {
    16843958, 16844159, 2130969313
  };

  public static final int[] attrsa3 = {
    16842804, 16844159, 2130969313
  };

  public static final int[] attrse3 = {
    2130969430, 2130969590, 2130969730
  };

  /**
   * Thirty-four values, four from the lower band; positions run 0 to 33.
   */
  public static final int[] attrsi3 = {
    16842931, 16842964, 16842973, 16843039, 2130968683,
    2130968986, 2130968987, 2130969005, 2130969014, 2130969140,
    2130969190, 2130969192, 2130969194, 2130969195, 2130969196,
    2130969197, 2130969203, 2130969204, 2130969205, 2130969206,
    2130969207, 2130969208, 2130969209, 2130969213, 2130969216,
    2130969217, 2130969383, 2130969528, 2130969531, 2130969584,
    2130969585, 2130969586, 2130969587, 2130969751
  };

  public static final int[] attrsP3 = {
    2130969363
  };

  public static final int[] attrsR3 = {
    2130969185
  };

  public static final int[] attrsT3 = {
    2130968673
  };

  /**
   * Ten values spanning 2130968920 to 2130968930, all but 2130968925.
   */
  public static final int[] attrsV3 = {
    2130968920, 2130968921, 2130968922, 2130968923, 2130968924,
    2130968926, 2130968927, 2130968928, 2130968929, 2130968930
  };

  /**
   * Eight values; its second, 2130968612, is the smallest upper-band value in any array.
   */
  public static final int[] attrsg4 = {
    16843039, 2130968612, 2130968628, 2130968651, 2130968654,
    2130968655, 2130969014, 2130969373
  };

  /**
   * Twenty-six values: 2130969602 to 2130969623 without a gap, then 2130969625 and 2130969627 to
   * 2130969629.
   */
  public static final int[] attrsp4 = {
    2130969602, 2130969603, 2130969604, 2130969605, 2130969606,
    2130969607, 2130969608, 2130969609, 2130969610, 2130969611,
    2130969612, 2130969613, 2130969614, 2130969615, 2130969616,
    2130969617, 2130969618, 2130969619, 2130969620, 2130969621,
    2130969622, 2130969623, 2130969625, 2130969627, 2130969628,
    2130969629
  };

  /**
   * Sixteen values, twelve from the lower band, including 16844165, the largest lower-band value
   * in any array.
   */
  public static final int[] attrsQ4 = {
    16842901, 16842902, 16842903, 16842904, 16842906,
    16842907, 16843105, 16843106, 16843107, 16843108,
    16843692, 16844165, 2130969113, 2130969122, 2130969644,
    2130969699
  };

  public static final int[] attrse5 = {
    2130969694
  };

  /**
   * Sixty-seven values, the largest array here, so positions run 0 to 66.
   */
  public static final int[] attrsg5 = {
    16842766, 16842906, 16843039, 16843071, 16843088,
    2130968687, 2130968688, 2130968689, 2130968690, 2130968691,
    2130968692, 2130968693, 2130968694, 2130968695, 2130968696,
    2130968697, 2130968931, 2130968932, 2130968933, 2130968934,
    2130968935, 2130968936, 2130969020, 2130969021, 2130969022,
    2130969023, 2130969024, 2130969025, 2130969029, 2130969030,
    2130969031, 2130969032, 2130969033, 2130969034, 2130969035,
    2130969038, 2130969142, 2130969143, 2130969144, 2130969145,
    2130969150, 2130969151, 2130969152, 2130969153, 2130969459,
    2130969460, 2130969461, 2130969462, 2130969463, 2130969472,
    2130969473, 2130969474, 2130969481, 2130969482,
    2130969483, 2130969528, 2130969531, 2130969567, 2130969568,
    2130969569, 2130969570, 2130969571, 2130969594, 2130969595,
    2130969596
  };

  /**
   * Three values; 16842804 also opens attrsc0 and attrsa3.
   */
  public static final int[] attrss6 = {
    16842804, 2130969026, 2130969027
  };
}
