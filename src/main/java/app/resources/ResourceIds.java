/*
 * Holds fixed lookup data as static state and has no methods: int[] tables whose contents are set
 * by their initializers, and 440 int fields holding small numbers from 0 to 71 that the static
 * block at the end assigns once, when the class is first initialized. Java runs the array
 * initializers before that block because static initializers execute in textual order, though
 * neither part reads the other. A small number only makes sense as a position against one
 * particular table, because a value shared by several tables sits at a different position in each:
 * 2130969058 is element 12 of a, element 3 of k and element 0 of w2. Being abstract, the class
 * cannot be instantiated directly.
 */
package app.resources;

/**
 * Attribute resource id arrays and the index constants into those arrays.
 */
@SuppressWarnings("unused")
public abstract class ResourceIds {
	/**
	 * A0 and every other int field below is a blank final: it has no initializer, and the static
	 * block at the bottom assigns it exactly once. The compiler rejects the class if one is left
	 * unassigned or assigned twice, so a new int field here needs a matching line in that block.
	 * Because the value is not a constant expression, it cannot be a switch case label, and other
	 * classes read it at run time rather than having 17 inlined.
	 */
	public static final int A0;
	/**
	 * Assigned 41, which u9 also holds. Equal numbers mean the same position, so against the same
	 * table the two would select the same element.
	 */
	public static final int A1;
	public static final int A2;
	public static final int A3;
	public static final int A4;
	public static final int A6;
	public static final int A7;
	public static final int A8;
	public static final int A9;
	public static final int B0;
	public static final int B3;
	public static final int B4;
	public static final int B6;
	public static final int B7;
	public static final int B8;
	public static final int B9;
	public static final int C0;
	public static final int C2;
	public static final int C3;
	public static final int C4;
	public static final int C6;
	public static final int C7;
	public static final int C9;
	public static final int D0;
	public static final int D2;
	public static final int D4;
	public static final int D6;
	public static final int D7;
	public static final int D8;
	public static final int D9;
	public static final int E0;
	public static final int E1;
	public static final int E2;
	public static final int E3;
	public static final int E4;
	public static final int E6;
	public static final int E9;
	public static final int F0;
	public static final int F1;
	public static final int F2;
	public static final int F3;
	public static final int F4;
	public static final int F6;
	public static final int F8;
	public static final int F9;
	/**
	 * The static block gives G the value 0. As a position, 0 is the only valid one in
	 * single-element tables such as b, c, G0 or M6, and it throws ArrayIndexOutOfBoundsException
	 * against the empty tables d and z.
	 */
	public static final int G;
	public static final int G2;
	public static final int G3;
	public static final int G4;
	public static final int G5;
	public static final int G6;
	public static final int G8;
	public static final int G9;
	public static final int H;
	public static final int H1;
	public static final int H2;
	public static final int H3;
	public static final int H4;
	public static final int H5;
	public static final int H6;
	public static final int H8;
	public static final int H9;
	/**
	 * Assigned 2. As a position this picks the third element, for example 2130968837 in e. Against
	 * f, which has only two elements, the same value would throw ArrayIndexOutOfBoundsException,
	 * so a value must stay below the length of whatever table it is used with.
	 */
	public static final int I;
	public static final int I1;
	public static final int I2;
	public static final int I3;
	public static final int I5;
	public static final int I6;
	public static final int I8;
	public static final int I9;
	public static final int J;
	public static final int J0;
	public static final int J1;
	public static final int J2;
	public static final int J3;
	public static final int J4;
	public static final int J5;
	public static final int J8;
	public static final int J9;
	public static final int K;
	public static final int K2;
	public static final int K3;
	public static final int K4;
	public static final int K5;
	public static final int K8;
	public static final int K9;
	public static final int L;
	public static final int L1;
	public static final int L2;
	public static final int L3;
	public static final int L4;
	public static final int L8;
	public static final int L9;
	public static final int M;
	public static final int M0;
	public static final int M1;
	public static final int M2;
	public static final int M3;
	public static final int M4;
	public static final int M5;
	public static final int M8;
	public static final int M9;
	public static final int N;
	public static final int N0;
	public static final int N1;
	public static final int N2;
	public static final int N3;
	public static final int N4;
	public static final int N5;
	public static final int N7;
	public static final int N8;
	public static final int N9;
	public static final int O;
	public static final int O0;
	public static final int O1;
	public static final int O2;
	public static final int O3;
	public static final int O4;
	public static final int O5;
	public static final int O7;
	public static final int O8;
	public static final int O9;
	public static final int P;
	public static final int P0;
	public static final int P1;
	public static final int P2;
	public static final int P3;
	public static final int P4;
	public static final int P5;
	public static final int P6;
	public static final int P7;
	public static final int P8;
	public static final int P9;
	public static final int Q;
	public static final int Q0;
	public static final int Q1;
	public static final int Q2;
	public static final int Q3;
	public static final int Q4;
	public static final int Q5;
	public static final int Q7;
	public static final int Q8;
	public static final int Q9;
	public static final int R;
	public static final int R0;
	public static final int R1;
	public static final int R3;
	public static final int R4;
	public static final int R5;
	public static final int R7;
	public static final int R8;
	public static final int R9;
	public static final int S;
	public static final int S0;
	public static final int S1;
	public static final int S2;
	public static final int S3;
	public static final int S4;
	public static final int S5;
	public static final int S7;
	public static final int S8;
	public static final int S9;
	public static final int T;
	public static final int T0;
	public static final int T1;
	public static final int T3;
	public static final int T5;
	public static final int T7;
	public static final int T8;
	public static final int T9;
	public static final int U;
	public static final int U0;
	public static final int U1;
	public static final int U3;
	public static final int U5;
	public static final int U6;
	public static final int U7;
	public static final int U8;
	public static final int U9;
	public static final int V;
	public static final int V0;
	public static final int V1;
	public static final int V3;
	public static final int V4;
	public static final int V5;
	public static final int V7;
	public static final int V8;
	public static final int V9;
	public static final int W;
	public static final int W0;
	public static final int W1;
	public static final int W3;
	public static final int W4;
	public static final int W5;
	public static final int W6;
	public static final int W7;
	public static final int W8;
	public static final int W9;
	public static final int X;
	public static final int X0;
	public static final int X1;
	public static final int X2;
	public static final int X3;
	public static final int X4;
	public static final int X5;
	public static final int X7;
	public static final int X8;
	public static final int Y;
	public static final int Y0;
	public static final int Y1;
	public static final int Y2;
	public static final int Y4;
	public static final int Y5;
	public static final int Y7;
	public static final int Y8;
	public static final int Y9;
	public static final int Z;
	public static final int Z0;
	public static final int Z1;
	public static final int Z2;
	public static final int Z3;
	public static final int Z4;
	public static final int Z5;
	public static final int Z7;
	public static final int Z8;
	public static final int Z9;
	/**
	 * a0 is an int assigned 20, while similarly shaped names further down, such as c0, d0, e0 and
	 * i0, are int[] tables. The letter and digit pattern alone does not tell which kind a field
	 * is, so check its declaration before treating it as a position or a table.
	 */
	public static final int a0;
	public static final int a1;
	public static final int a2;
	public static final int a4;
	public static final int a7;
	public static final int a8;
	public static final int a9;
	public static final int aa;
	public static final int b0;
	public static final int b1;
	public static final int b2;
	public static final int b4;
	public static final int b5;
	public static final int b7;
	public static final int b8;
	public static final int b9;
	public static final int c1;
	public static final int c2;
	public static final int c4;
	public static final int c5;
	public static final int c6;
	public static final int c7;
	public static final int c8;
	public static final int c9;
	public static final int d1;
	public static final int d2;
	public static final int d6;
	public static final int d7;
	public static final int d8;
	public static final int d9;
	public static final int e1;
	public static final int e2;
	public static final int e4;
	public static final int e5;
	public static final int e6;
	public static final int e7;
	public static final int e8;
	public static final int e9;
	public static final int f0;
	public static final int f1;
	public static final int f2;
	public static final int f4;
	public static final int f5;
	public static final int f6;
	public static final int f7;
	public static final int f8;
	public static final int f9;
	public static final int g0;
	public static final int g1;
	public static final int g2;
	public static final int g4;
	public static final int g6;
	public static final int g7;
	public static final int g8;
	public static final int g9;
	public static final int h0;
	public static final int h1;
	public static final int h2;
	public static final int h4;
	public static final int h6;
	public static final int h7;
	public static final int h8;
	public static final int h9;
	public static final int i1;
	public static final int i2;
	public static final int i4;
	public static final int i5;
	public static final int i6;
	public static final int i7;
	public static final int i8;
	public static final int i9;
	public static final int j0;
	public static final int j1;
	public static final int j4;
	public static final int j5;
	public static final int j6;
	public static final int j7;
	public static final int j8;
	public static final int j9;
	public static final int k0;
	public static final int k1;
	public static final int k2;
	public static final int k4;
	public static final int k5;
	public static final int k6;
	public static final int k8;
	public static final int k9;
	public static final int l;
	public static final int l0;
	public static final int l1;
	public static final int l2;
	public static final int l4;
	public static final int l6;
	public static final int l8;
	public static final int l9;
	public static final int m;
	public static final int m0;
	public static final int m1;
	public static final int m5;
	public static final int m6;
	public static final int m7;
	public static final int m8;
	public static final int m9;
	public static final int n;
	public static final int n0;
	public static final int n1;
	public static final int n4;
	public static final int n5;
	public static final int n6;
	public static final int n7;
	public static final int n8;
	public static final int n9;
	public static final int o;
	public static final int o0;
	public static final int o1;
	public static final int o4;
	public static final int o5;
	public static final int o6;
	public static final int o7;
	public static final int o9;
	public static final int p;
	public static final int p0;
	public static final int p1;
	public static final int p4;
	public static final int p6;
	public static final int p7;
	public static final int p8;
	public static final int p9;
	public static final int q;
	public static final int q0;
	public static final int q1;
	public static final int q4;
	public static final int q6;
	public static final int q7;
	public static final int q8;
	public static final int q9;
	public static final int r;
	public static final int r0;
	public static final int r1;
	public static final int r3;
	public static final int r4;
	public static final int r5;
	public static final int r6;
	public static final int r8;
	public static final int r9;
	public static final int s;
	public static final int s0;
	public static final int s1;
	public static final int s3;
	public static final int s4;
	public static final int s5;
	public static final int s6;
	public static final int s8;
	public static final int s9;
	public static final int t;
	public static final int t0;
	public static final int t1;
	public static final int t3;
	public static final int t4;
	public static final int t5;
	public static final int t6;
	public static final int t8;
	public static final int t9;
	public static final int u0;
	public static final int u1;
	public static final int u3;
	public static final int u4;
	public static final int u5;
	public static final int u6;
	public static final int u7;
	public static final int u8;
	public static final int u9;
	public static final int v0;
	public static final int v1;
	public static final int v4;
	public static final int v5;
	public static final int v6;
	public static final int v7;
	public static final int v8;
	public static final int v9;
	public static final int w;
	public static final int w0;
	public static final int w1;
	public static final int w4;
	public static final int w6;
	public static final int w7;
	public static final int w8;
	public static final int w9;
	public static final int x;
	public static final int x0;
	public static final int x1;
	public static final int x3;
	public static final int x6;
	public static final int x7;
	public static final int x8;
	public static final int x9;
	public static final int y;
	public static final int y0;
	public static final int y1;
	public static final int y3;
	public static final int y4;
	public static final int y6;
	public static final int y7;
	public static final int y8;
	public static final int y9;
	public static final int z0;
	public static final int z1;
	public static final int z2;
	public static final int z3;
	public static final int z4;
	public static final int z6;
	public static final int z7;
	public static final int z8;
	public static final int z9;
	/**
	 * 29 values, positions 0 to 28. The final modifier fixes only the reference: any code can
	 * still assign a[i], and the change is seen by every reader because all of them share this
	 * single instance.
	 */
	public static final int[] a = {2130968668, 2130968675, 2130968676, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928,
			2130968929, 2130968968, 2130969015, 2130969016, 2130969058, 2130969192, 2130969200, 2130969206,
			2130969207, 2130969211, 2130969231, 2130969261, 2130969394, 2130969524, 2130969599, 2130969618,
			2130969619, 2130969797, 2130969801, 2130969942, 2130969956};
	/**
	 * One element, so index 0 is the only valid position. The same value, 16842931, is also the
	 * first element of t2, n3 and b6.
	 */
	public static final int[] b = {16842931};
	public static final int[] c = {16843071};
	/**
	 * An empty table of length 0: any index, including 0, throws ArrayIndexOutOfBoundsException,
	 * and a loop over it runs zero times.
	 */
	public static final int[] d = {};
	/**
	 * Five of these six values also occur in a; 2130968837 does not. The shared ones sit at other
	 * positions there: 2130969192 is element 3 here but element 13 of a, so a position taken from
	 * one table cannot be reused for the other.
	 */
	public static final int[] e = {2130968668, 2130968675, 2130968837, 2130969192, 2130969801, 2130969956};
	/**
	 * Two elements, so only positions 0 and 1 are valid; any larger index fails at run time.
	 */
	public static final int[] f = {2130969090, 2130969242};
	public static final int[] g = {16842994, 2130968744, 2130968747, 2130969383, 2130969384, 2130969520, 2130969730, 2130969738};
	/**
	 * Holds the same six values in the same order as G7. They are still two separate array
	 * objects, so h == G7 is false while Arrays.equals(h, G7) is true, and writing into one does
	 * not change the other.
	 */
	public static final int[] h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	/**
	 * Its last value, 16843161, is also the first element of j and the sole element of H7, each at
	 * a different position.
	 */
	public static final int[] i = {16842960, 16843161};
	public static final int[] j = {16843161, 16843849, 16843850, 16843851};
	/**
	 * Nine values in ascending order, with the three eight-digit ones before the six ten-digit
	 * ones. Inserting a value anywhere but the end shifts every later element by one, so any
	 * position pointing past the insertion point would then read a different value.
	 */
	public static final int[] k = {16842964, 16843919, 16844096, 2130969058, 2130969092, 2130969372, 2130969373, 2130969374,
			2130969786};
	public static final int[] u = {2130969777, 2130969778, 2130969782, 2130969783};
	public static final int[] v = {2130969368, 2130969369, 2130969370};
	/**
	 * Empty like d, but a separate object: each {} initializer creates its own zero-length array,
	 * so d == z is false.
	 */
	public static final int[] z = {};
	public static final int[] A = {16843033, 2130969765, 2130969939, 2130969940};
	public static final int[] B = {16843074, 2130969932, 2130969933, 2130969934};
	public static final int[] C = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	/**
	 * 22 values. Its first element, 16842804, also leads C, L0, X6, Y6, ca, l5 and X9, so position
	 * 0 reads the same value in all eight tables, while the values after it differ.
	 */
	public static final int[] D = {16842804, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130969037, 2130969038,
			2130969039, 2130969040, 2130969042, 2130969043, 2130969044, 2130969045, 2130969062, 2130969132,
			2130969168, 2130969178, 2130969290, 2130969376, 2130969851, 2130969906};
	/**
	 * The longest table here, with 127 values at positions 0 to 126: two eight-digit values first,
	 * then ten-digit ones in ascending order. Because its elements are reached by position, adding
	 * or removing one value moves every later element, so any stored position past that point
	 * would silently read a different value rather than fail.
	 */
	public static final int[] E = {16842839, 16842926, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
			2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968606,
			2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614,
			2130968615, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968621, 2130968622,
			2130968623, 2130968624, 2130968629, 2130968633, 2130968634, 2130968635, 2130968636, 2130968660,
			2130968717, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968749, 2130968750,
			2130968778, 2130968789, 2130968850, 2130968851, 2130968852, 2130968854, 2130968855, 2130968856,
			2130968857, 2130968882, 2130968884, 2130968906, 2130968939, 2130969006, 2130969011, 2130969012,
			2130969018, 2130969023, 2130969049, 2130969050, 2130969054, 2130969055, 2130969057, 2130969206,
			2130969225, 2130969379, 2130969380, 2130969381, 2130969382, 2130969385, 2130969386, 2130969387,
			2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969556, 2130969557,
			2130969558, 2130969598, 2130969600, 2130969628, 2130969630, 2130969631, 2130969632, 2130969672,
			2130969677, 2130969679, 2130969680, 2130969751, 2130969752, 2130969814, 2130969874, 2130969876,
			2130969877, 2130969878, 2130969880, 2130969881, 2130969882, 2130969883, 2130969894, 2130969895,
			2130969959, 2130969960, 2130969962, 2130969963, 2130970002, 2130970017, 2130970018, 2130970019,
			2130970020, 2130970021, 2130970022, 2130970023, 2130970024, 2130970025, 2130970026};
	public static final int[] F = {2130968669, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968685, 2130968686,
			2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130969208,
			2130969209, 2130969451, 2130969531, 2130969533, 2130970000, 2130970001};
	public static final int[] c0 = {16843065, 2130969197, 2130969233, 2130969464, 2130969722, 2130969724, 2130969971, 2130969974,
			2130969979};
	public static final int[] d0 = {2130968631, 2130968677, 2130969058, 2130969110, 2130969111, 2130969112, 2130969113, 2130969115,
			2130969116, 2130969117, 2130969201, 2130969459, 2130969523, 2130969548, 2130969550, 2130969551,
			2130969642};
	public static final int[] e0 = {16843072, 2130968914, 2130969255};
	public static final int[] i0 = {16843039, 16843040, 16843840, 2130968677, 2130968700, 2130968701, 2130968702, 2130968703,
			2130968704, 2130968706, 2130968707, 2130968708, 2130968709, 2130969186, 2130969399, 2130969400,
			2130969401, 2130969548, 2130969550, 2130969551, 2130969554, 2130969687, 2130969695, 2130969720};
	/**
	 * One element, so G0[0] is the only valid read. G0 is a table, whereas G is an int set to 0 in
	 * the static block.
	 */
	public static final int[] G0 = {2130968641};
	public static final int[] H0 = {2130969626, 2130969718};
	public static final int[] I0 = {16843071, 16843072, 2130968753, 2130968754, 2130968755, 2130968757, 2130968758, 2130968759,
			2130968930, 2130968931, 2130968933, 2130968934, 2130968936};
	public static final int[] K0 = {16843016, 2130968775, 2130968776, 2130968777};
	public static final int[] L0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968781, 2130968782,
			2130968786, 2130968787, 2130968790, 2130968791, 2130968792, 2130968794, 2130968795, 2130968796,
			2130968797, 2130968798, 2130968799, 2130968800, 2130968805, 2130968806, 2130968807, 2130968809,
			2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130969077,
			2130969198, 2130969212, 2130969217, 2130969645, 2130969687, 2130969695, 2130969726, 2130969896,
			2130969911};
	public static final int[] B1 = {2130968780, 2130968801, 2130968802, 2130968803, 2130969682, 2130969739, 2130969741};
	public static final int[] C1 = {2130969234, 2130969236, 2130969240};
	public static final int[] D1 = {2130968826, 2130968829};
	public static final int[] G1 = {2130968827, 2130969431, 2130969683};
	public static final int[] K1 = {2130968841, 2130968842, 2130968843, 2130968937, 2130969094, 2130969095, 2130969096, 2130969097,
			2130969098, 2130969099, 2130969100, 2130969101, 2130969109, 2130969180, 2130969454, 2130969656,
			2130969658, 2130969787, 2130969942, 2130969944, 2130969945, 2130969952, 2130969955, 2130969958};
	public static final int[] j2 = {2130969299, 2130969300};
	public static final int[] m2 = {16843173, 16843551, 16844359, 2130968642, 2130969284};
	public static final int[] n2 = {16843015, 2130968741, 2130968751, 2130968752};
	/**
	 * 124 values. Its element at position 13 is 16843551; in r2 the same value sits at position
	 * 15, because r2 carries 16843189 and 16843190 before it.
	 */
	public static final int[] o2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
			16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968646, 2130968649,
			2130968695, 2130968696, 2130968697, 2130968773, 2130968919, 2130968920, 2130969036, 2130969148,
			2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156,
			2130969157, 2130969158, 2130969159, 2130969160, 2130969162, 2130969163, 2130969164, 2130969165,
			2130969166, 2130969188, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309,
			2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317,
			2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
			2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
			2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341,
			2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349,
			2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358,
			2130969359, 2130969363, 2130969371, 2130969514, 2130969515, 2130969564, 2130969590, 2130969596,
			2130969621, 2130969622, 2130969623, 2130969982, 2130969984, 2130969986, 2130970007};
	/**
	 * Like o2, r2, l3 and S6, this table starts with 16842948, which is also the sole element of
	 * ia; from position 1 on, p2 follows its own sequence.
	 */
	public static final int[] p2 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
			16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
			16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968695, 2130968696, 2130968697,
			2130968773, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968916, 2130968919,
			2130968920, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154,
			2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969162, 2130969163,
			2130969164, 2130969165, 2130969166, 2130969188, 2130969293, 2130969304, 2130969305, 2130969306,
			2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314,
			2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322,
			2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330,
			2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338,
			2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346,
			2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355,
			2130969356, 2130969357, 2130969358, 2130969359, 2130969363, 2130969364, 2130969371};
	public static final int[] q2 = {2130968922, 2130969595};
	/**
	 * Shares long runs of values with o2, but 16843189 and 16843190 come after 16843072 here, so
	 * from there on at least, positions in the two tables no longer line up: 16843551 is at 15
	 * here against 13 in o2.
	 */
	public static final int[] r2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
			16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
			2130968646, 2130968649, 2130968695, 2130968696, 2130968697, 2130968773, 2130968915, 2130968919,
			2130968920, 2130969005, 2130969036, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152,
			2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160,
			2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969188, 2130969304, 2130969305,
			2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313,
			2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321,
			2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330,
			2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338,
			2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969346, 2130969347,
			2130969348, 2130969349, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356,
			2130969357, 2130969358, 2130969359, 2130969363, 2130969371, 2130969514, 2130969515, 2130969564,
			2130969590, 2130969596, 2130969623, 2130969984, 2130969986};
	public static final int[] s2 = {2130969283, 2130969785};
	public static final int[] t2 = {16842931, 2130969296, 2130969297, 2130969298, 2130969350, 2130969361, 2130969362};
	public static final int[] u2 = {2130968658, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969,
			2130968970, 2130968971, 2130969461};
	public static final int[] v2 = {2130968655, 2130968656, 2130968694, 2130968849, 2130969041, 2130969185, 2130969750, 2130969917};
	public static final int[] w2 = {2130969058};
	public static final int[] x2 = {2130968840, 2130969058, 2130969102, 2130969103, 2130969198, 2130969726, 2130969731};
	public static final int[] y2 = {2130968698, 2130968699};
	public static final int[] B2 = {16842766, 2130968677, 2130968678, 2130968716, 2130969058, 2130969077, 2130969118, 2130969123,
			2130969198, 2130969210, 2130969453, 2130969616, 2130969645, 2130969687, 2130969695, 2130969726,
			2130969994};
	/**
	 * Its only value equals the first element of y2, so R2[0] and y2[0] read the same number from
	 * two separate arrays.
	 */
	public static final int[] R2 = {2130968698};
	public static final int[] T2 = {2130969272, 2130969377};
	public static final int[] U2 = {2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176};
	public static final int[] V2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969167, 2130969177, 2130969178, 2130969179,
			2130969991};
	public static final int[] W2 = {16843017, 16843264, 2130969182};
	public static final int[] a3 = {16842755, 16842960, 16842961};
	public static final int[] b3 = {16842755, 16842961};
	public static final int[] c3 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
			16844049, 16844050, 16844051};
	/**
	 * 16843173 is also the first element of m2 and the element at position 2 of F5.
	 */
	public static final int[] d3 = {16843173, 16844052};
	public static final int[] e3 = {2130968644, 2130968710, 2130968735, 2130968938, 2130968959, 2130969226, 2130969227, 2130969228,
			2130969229, 2130969546, 2130969647, 2130969648, 2130969652, 2130970009};
	public static final int[] f3 = {2130969399, 2130969400, 2130969401, 2130969548, 2130969550, 2130969551, 2130969554};
	public static final int[] g3 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130968961, 2130969184, 2130969514, 2130969516, 2130969982, 2130969984,
			2130969986};
	public static final int[] h3 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968961, 2130969184, 2130969514, 2130969516, 2130969984, 2130969986, 2130970011,
			2130970012, 2130970013, 2130970014, 2130970015};
	public static final int[] i3 = {2130968961, 2130969036, 2130969184, 2130969281, 2130969516, 2130969564, 2130969566, 2130969567,
			2130969568, 2130969569, 2130969743, 2130969984};
	public static final int[] j3 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968961, 2130969184, 2130969514, 2130969516, 2130969984, 2130969986, 2130970010,
			2130970011, 2130970012, 2130970013, 2130970014};
	public static final int[] k3 = {2130969184, 2130969516, 2130969517, 2130969518, 2130969534, 2130969536, 2130969537, 2130969988,
			2130969989, 2130969990, 2130970004, 2130970005, 2130970006};
	public static final int[] l3 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
			2130968695, 2130968696, 2130968697, 2130968773, 2130968919, 2130968920, 2130969188, 2130969304,
			2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312,
			2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320,
			2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328,
			2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336,
			2130969337, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345,
			2130969346, 2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969353, 2130969354,
			2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969363, 2130969371, 2130969452,
			2130969456, 2130969463, 2130969467};
	public static final int[] m3 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969016, 2130969021, 2130969457, 2130969725};
	public static final int[] n3 = {16842931, 16842996, 16842997, 16843137};
	public static final int[] o3 = {2130969230, 2130969235};
	public static final int[] p3 = {16843436, 16843437};
	public static final int[] q3 = {2130968670, 2130968671, 2130968672, 2130968673};
	public static final int[] v3 = {2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408};
	public static final int[] w3 = {16843296, 16843916, 2130969734, 2130969735, 2130969736, 2130969737};
	public static final int[] D3 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968677, 2130968678, 2130968947,
			2130969058, 2130969211, 2130969213, 2130969214, 2130969215, 2130969218, 2130969219, 2130969645,
			2130969687, 2130969695, 2130969789, 2130969790, 2130969957};
	/**
	 * Contains 2130969682 and 2130969741, which B1 also contains, but at positions 2 and 3 here
	 * against 4 and 6 in B1.
	 */
	public static final int[] Y3 = {16842766, 2130968779, 2130969682, 2130969741};
	public static final int[] d4 = {16843277, 2130968992, 2130968993, 2130968994, 2130968995, 2130969530, 2130969629, 2130970027,
			2130970028, 2130970029};
	public static final int[] m4 = {16843191, 16843192, 16843193, 16843194, 2130969253, 2130969265, 2130969266, 2130969273,
			2130969274, 2130969278};
	public static final int[] x4 = {16843237, 2130968756, 2130968781, 2130968783, 2130968784, 2130968785, 2130968786, 2130969645,
			2130969687, 2130969695, 2130969779, 2130969789, 2130969790};
	public static final int[] I4 = {16843015, 2130968741, 2130968743, 2130968745, 2130968746, 2130968751, 2130968772, 2130968788,
			2130969080, 2130969087, 2130969997};
	public static final int[] T4 = {2130969780, 2130969781};
	public static final int[] U4 = {2130969017, 2130969019, 2130969020, 2130969022, 2130969291};
	/**
	 * Its last value, 2130969997, is the sole element of K7 and the last of I4. Its first value,
	 * 2130968751, sits at position 2 in n2 but at 5 in I4, even though n2 and I4 agree on
	 * positions 0 and 1.
	 */
	public static final int[] a5 = {2130968751, 2130969997};
	/**
	 * This pair of values also appears side by side in i0, L0, B2, D3, x4, b6, k7, l7, t7 and E8,
	 * each time at different positions.
	 */
	public static final int[] d5 = {2130969687, 2130969695};
	public static final int[] g5 = {2130969920, 2130969921, 2130969922, 2130969975, 2130969976, 2130969977};
	/**
	 * Differs from l5 only in its first element; positions 1 and 2 read 16844159 and 2130969376 in
	 * both tables.
	 */
	public static final int[] h5 = {16843958, 16844159, 2130969376};
	public static final int[] l5 = {16842804, 16844159, 2130969376};
	public static final int[] p5 = {2130968828, 2130969282};
	public static final int[] q5 = {2130969395, 2130969397, 2130969523, 2130969798, 2130969943};
	public static final int[] w5 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	public static final int[] x5 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
			16843235, 16843236, 16843237, 16843375, 2130968605, 2130968625, 2130968627, 2130968643, 2130968923,
			2130969218, 2130969219, 2130969532, 2130969723, 2130969965};
	public static final int[] y5 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969615, 2130969791};
	public static final int[] z5 = {2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473};
	public static final int[] A5 = {2130968646, 2130968649, 2130969036, 2130969513, 2130969515, 2130969564, 2130969621, 2130969622,
			2130969623, 2130969984};
	public static final int[] B5 = {2130969535, 2130969538};
	public static final int[] C5 = {2130968653, 2130968960, 2130969293, 2130969474, 2130969514, 2130969727};
	public static final int[] D5 = {2130968996, 2130969294};
	public static final int[] E5 = {2130969848, 2130969849, 2130969850};
	public static final int[] F5 = {16843093, 16843097, 16843173, 2130969398, 2130969687};
	public static final int[] L5 = {2130968677, 2130969058, 2130969251, 2130969252, 2130969257, 2130969258, 2130969262, 2130969263,
			2130969264, 2130969276, 2130969277, 2130969278, 2130969287, 2130969458};
	public static final int[] a6 = {2130969191, 2130969260, 2130969460, 2130969548, 2130969554};
	public static final int[] b6 = {16842931, 16842964, 16842973, 16843039, 2130968719, 2130969019, 2130969020, 2130969047,
			2130969058, 2130969191, 2130969252, 2130969254, 2130969256, 2130969257, 2130969258, 2130969259,
			2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271,
			2130969275, 2130969278, 2130969279, 2130969458, 2130969687, 2130969695, 2130969792, 2130969793,
			2130969794, 2130969795, 2130969966};
	public static final int[] J6 = {2130968824, 2130969847};
	public static final int[] K6 = {2130968659, 2130969033, 2130969034, 2130969035, 2130969375, 2130969448, 2130969455, 2130969519,
			2130969528, 2130969540, 2130969646, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762,
			2130969967, 2130969968, 2130969969};
	public static final int[] L6 = {16843126, 16843465, 2130969545};
	public static final int[] M6 = {2130969776};
	public static final int[] N6 = {16842972, 16843551, 2130969338, 2130969514, 2130970007};
	public static final int[] O6 = {2130969431};
	public static final int[] Q6 = {2130969465, 2130969999};
	public static final int[] R6 = {2130969547, 2130969553};
	public static final int[] S6 = {16842948, 16842987, 16842993, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128,
			2130969295, 2130969644, 2130969749, 2130969766};
	public static final int[] T6 = {2130969245};
	public static final int[] V6 = {2130968705};
	public static final int[] X6 = {16842804, 16843087, 16843088, 2130968997, 2130968999, 2130969058, 2130969181, 2130969199,
			2130969523, 2130969789, 2130969790, 2130969941};
	public static final int[] Y6 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968647, 2130968648,
			2130968661, 2130968830, 2130968913, 2130968998, 2130969187, 2130969191, 2130969199, 2130969220,
			2130969292, 2130969624, 2130969625, 2130969669, 2130969670, 2130969671, 2130969796, 2130969805,
			2130969996, 2130970008};
	public static final int[] Z6 = {2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968948, 2130968949, 2130968950,
			2130968951, 2130968952};
	public static final int[] k7 = {2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130969687,
			2130969695, 2130969789, 2130969790};
	public static final int[] l7 = {16843039, 16843040, 16843840, 2130968677, 2130968700, 2130968941, 2130969687, 2130969695};
	public static final int[] r7 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969189, 2130969190, 2130969285, 2130969286,
			2130969466, 2130969918, 2130969919, 2130969923, 2130969924, 2130969925, 2130969929, 2130969930,
			2130969931, 2130969935, 2130969936, 2130969937, 2130969971, 2130969972, 2130969973, 2130969978};
	public static final int[] s7 = {2130969745, 2130969746, 2130969747};
	public static final int[] t7 = {16843039, 2130968626, 2130968651, 2130968674, 2130968677, 2130968678, 2130969058, 2130969449,
			2130969687, 2130969695};
	public static final int[] E7 = {16842930, 16843126, 16843131, 16843362, 2130969599};
	public static final int[] F7 = {16842960, 2130968921};
	public static final int[] G7 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	public static final int[] H7 = {16843161};
	public static final int[] I7 = {2130969000};
	public static final int[] J7 = {16843044, 16843045, 16843074, 2130969729, 2130969757, 2130969810, 2130969811, 2130969815,
			2130969926, 2130969927, 2130969928, 2130969970, 2130969980, 2130969981};
	public static final int[] K7 = {2130969997};
	public static final int[] L7 = {16842754, 16842994, 16843087};
	public static final int[] M7 = {2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969823, 2130969824, 2130969825,
			2130969826, 2130969827, 2130969828, 2130969829, 2130969830, 2130969831, 2130969832, 2130969833,
			2130969834, 2130969835, 2130969836, 2130969837, 2130969838, 2130969839, 2130969841, 2130969842,
			2130969844, 2130969845, 2130969846};
	public static final int[] o8 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
			16843108, 16843692, 16844165, 2130969168, 2130969178, 2130969851, 2130969906};
	public static final int[] C8 = {2130969901};
	/**
	 * 72 values, so 71 is its last valid position and reads 2130969804; 72 would already be out of
	 * range.
	 */
	public static final int[] E8 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968724, 2130968725,
			2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733,
			2130968734, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130969067,
			2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969081,
			2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969088, 2130969089, 2130969093,
			2130969193, 2130969194, 2130969195, 2130969196, 2130969202, 2130969203, 2130969204, 2130969205,
			2130969559, 2130969560, 2130969561, 2130969562, 2130969563, 2130969592, 2130969593, 2130969594,
			2130969612, 2130969613, 2130969614, 2130969687, 2130969695, 2130969769, 2130969770, 2130969771,
			2130969772, 2130969773, 2130969774, 2130969775, 2130969802, 2130969803, 2130969804};
	/**
	 * X9 is a three-element int[], while the neighbouring W9 and Y9 are int fields; Y9 is assigned
	 * 0 rather than continuing past W9's 71.
	 */
	public static final int[] X9 = {16842804, 2130969075, 2130969076};
	/**
	 * ba is a 30-element table, whereas aa is an int assigned 2 in the static block.
	 */
	public static final int[] ba = {16842927, 16843072, 2130968742, 2130968838, 2130968839, 2130968924, 2130968925, 2130968926,
			2130968927, 2130968928, 2130968929, 2130969394, 2130969396, 2130969450, 2130969458, 2130969521,
			2130969522, 2130969599, 2130969797, 2130969799, 2130969800, 2130969942, 2130969946, 2130969947,
			2130969948, 2130969949, 2130969950, 2130969951, 2130969953, 2130969954};
	public static final int[] ca = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968677};
	public static final int[] da = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
			16843770, 16843840, 2130969982};
	public static final int[] ea = {16842960, 2130968667, 2130968917, 2130968918, 2130969052, 2130969294, 2130969511, 2130969564,
			2130969767, 2130969983, 2130969985};
	public static final int[] fa = {2130968921, 2130969638, 2130969639, 2130969640, 2130969641};
	public static final int[] ga = {16842752, 16842970, 2130969549, 2130969552, 2130969916};
	public static final int[] ha = {16842964, 2130968677, 2130968678};
	/**
	 * A single element, 16842948, which is also the first element of o2, p2, r2, l3 and S6 and the
	 * second element of m3.
	 */
	public static final int[] ia = {16842948};
	public static final int[] ja = {16842960, 16842994, 16842995};

	static {
		// The block runs once, when the class is initialized, and after the array initializers
		// above. Each line stores an independent literal, so the order of lines inside the block
		// has no effect; what matters is that each blank final int gets exactly one assignment
		// here.
		A0 = 17;
		A1 = 41;
		A2 = 1;
		A3 = 3;
		A4 = 2;
		A6 = 24;
		A7 = 6;
		A8 = 12;
		A9 = 47;
		B0 = 18;
		B3 = 4;
		B4 = 3;
		B6 = 25;
		B7 = 7;
		B8 = 14;
		B9 = 48;
		C0 = 19;
		C2 = 0;
		C3 = 5;
		C4 = 4;
		C6 = 26;
		C7 = 8;
		C9 = 49;
		D0 = 20;
		D2 = 1;
		D4 = 5;
		D6 = 27;
		D7 = 9;
		D8 = 0;
		D9 = 50;
		E0 = 21;
		E1 = 0;
		E2 = 2;
		E3 = 0;
		E4 = 6;
		E6 = 30;
		E9 = 51;
		F0 = 23;
		F1 = 1;
		F2 = 3;
		F3 = 1;
		F4 = 7;
		F6 = 31;
		F8 = 0;
		F9 = 52;
		// The single capital letters G through Z take 0 through 19 in alphabetical order, one
		// apart, so changing one of them alone breaks that run and makes two of them share a
		// number or leaves one position unnamed.
		G = 0;
		G2 = 4;
		G3 = 2;
		G4 = 11;
		G5 = 0;
		G6 = 32;
		G8 = 1;
		G9 = 53;
		H = 1;
		H1 = 0;
		H2 = 5;
		H3 = 3;
		H4 = 12;
		H5 = 1;
		H6 = 33;
		H8 = 2;
		H9 = 54;
		I = 2;
		I1 = 1;
		I2 = 6;
		I3 = 4;
		I5 = 2;
		I6 = 34;
		I8 = 3;
		I9 = 55;
		J = 3;
		J0 = 3;
		J1 = 2;
		J2 = 7;
		J3 = 5;
		J4 = 0;
		J5 = 3;
		J8 = 4;
		J9 = 56;
		K = 4;
		K2 = 8;
		K3 = 6;
		K4 = 1;
		K5 = 4;
		K8 = 5;
		K9 = 57;
		L = 5;
		L1 = 0;
		L2 = 9;
		L3 = 7;
		L4 = 2;
		L8 = 6;
		L9 = 58;
		M = 6;
		M0 = 0;
		M1 = 1;
		M2 = 10;
		M3 = 8;
		M4 = 3;
		M5 = 0;
		M8 = 7;
		M9 = 59;
		N = 7;
		N0 = 1;
		N1 = 2;
		N2 = 11;
		N3 = 9;
		N4 = 4;
		N5 = 1;
		N7 = 0;
		N8 = 8;
		// No int field in the class is assigned 60 or 61, so the names ending in 9 jump from M9 at
		// 59 to N9 at 62, and those two positions have no name here.
		N9 = 62;
		O = 8;
		O0 = 2;
		O1 = 3;
		O2 = 12;
		O3 = 10;
		O4 = 6;
		O5 = 2;
		O7 = 1;
		O8 = 9;
		O9 = 63;
		P = 9;
		P0 = 3;
		P1 = 4;
		P2 = 15;
		P3 = 11;
		P4 = 7;
		P5 = 3;
		P6 = 0;
		P7 = 2;
		P8 = 10;
		P9 = 64;
		Q = 10;
		Q0 = 4;
		Q1 = 5;
		Q2 = 16;
		Q3 = 12;
		Q4 = 8;
		Q5 = 4;
		Q7 = 3;
		Q8 = 11;
		Q9 = 65;
		R = 11;
		R0 = 5;
		R1 = 6;
		R3 = 13;
		R4 = 9;
		R5 = 5;
		R7 = 4;
		R8 = 12;
		R9 = 66;
		S = 12;
		S0 = 6;
		S1 = 7;
		S2 = 0;
		S3 = 14;
		S4 = 10;
		S5 = 6;
		S7 = 5;
		S8 = 13;
		S9 = 67;
		T = 13;
		T0 = 7;
		T1 = 8;
		T3 = 15;
		T5 = 7;
		T7 = 6;
		T8 = 14;
		T9 = 68;
		U = 14;
		U0 = 8;
		U1 = 9;
		U3 = 16;
		U5 = 8;
		U6 = 0;
		U7 = 7;
		U8 = 15;
		U9 = 69;
		V = 15;
		V0 = 9;
		V1 = 10;
		V3 = 19;
		V4 = 0;
		V5 = 9;
		V7 = 8;
		V8 = 16;
		V9 = 70;
		W = 16;
		W0 = 10;
		W1 = 11;
		W3 = 20;
		W4 = 1;
		W5 = 10;
		W6 = 0;
		W7 = 9;
		W8 = 17;
		// 71 is the largest value the block assigns. As a position it needs at least 72 elements,
		// and the tables long enough for it are E, o2, p2, r2, l3 and E8; in E8 it is exactly the
		// last element.
		W9 = 71;
		X = 17;
		X0 = 11;
		X1 = 12;
		X2 = 0;
		X3 = 21;
		X4 = 2;
		X5 = 11;
		X7 = 10;
		X8 = 18;
		Y = 18;
		Y0 = 12;
		Y1 = 13;
		Y2 = 1;
		Y4 = 3;
		Y5 = 12;
		Y7 = 11;
		Y8 = 19;
		Y9 = 0;
		Z = 19;
		Z0 = 13;
		Z1 = 14;
		Z2 = 2;
		Z3 = 0;
		Z4 = 4;
		Z5 = 13;
		Z7 = 12;
		Z8 = 20;
		Z9 = 1;
		a0 = 20;
		a1 = 14;
		a2 = 15;
		a4 = 1;
		a7 = 0;
		a8 = 13;
		a9 = 21;
		aa = 2;
		b0 = 21;
		b1 = 15;
		b2 = 16;
		b4 = 2;
		b5 = 0;
		b7 = 1;
		b8 = 14;
		b9 = 22;
		c1 = 16;
		c2 = 17;
		c4 = 3;
		c5 = 1;
		c6 = 0;
		c7 = 2;
		c8 = 15;
		c9 = 23;
		d1 = 17;
		d2 = 18;
		d6 = 1;
		d7 = 3;
		d8 = 16;
		d9 = 24;
		e1 = 18;
		e2 = 19;
		e4 = 1;
		e5 = 0;
		e6 = 2;
		e7 = 4;
		e8 = 17;
		e9 = 25;
		f0 = 0;
		f1 = 19;
		f2 = 20;
		f4 = 2;
		f5 = 1;
		f6 = 3;
		f7 = 5;
		f8 = 18;
		f9 = 26;
		g0 = 1;
		g1 = 20;
		g2 = 21;
		g4 = 3;
		g6 = 4;
		g7 = 6;
		g8 = 19;
		g9 = 27;
		h0 = 2;
		h1 = 21;
		h2 = 22;
		h4 = 4;
		h6 = 5;
		h7 = 7;
		h8 = 20;
		h9 = 28;
		i1 = 22;
		i2 = 23;
		i4 = 6;
		i5 = 0;
		i6 = 6;
		i7 = 8;
		i8 = 21;
		i9 = 29;
		j0 = 0;
		j1 = 23;
		j4 = 7;
		j5 = 1;
		j6 = 7;
		j7 = 9;
		j8 = 22;
		j9 = 30;
		k0 = 1;
		k1 = 24;
		k2 = 0;
		k4 = 8;
		k5 = 2;
		k6 = 8;
		k8 = 23;
		k9 = 31;
		// The lowercase single letters l through t take 0 through 8 in order, and w, x and y start
		// again at 0, 1 and 2, so equal numbers recur among these short names.
		l = 0;
		l0 = 2;
		l1 = 25;
		l2 = 1;
		l4 = 9;
		l6 = 9;
		l8 = 24;
		l9 = 32;
		m = 1;
		m0 = 3;
		m1 = 26;
		m5 = 0;
		m6 = 10;
		m7 = 2;
		m8 = 25;
		m9 = 33;
		n = 2;
		n0 = 4;
		n1 = 27;
		n4 = 0;
		n5 = 1;
		n6 = 11;
		n7 = 3;
		n8 = 26;
		n9 = 34;
		o = 3;
		o0 = 5;
		o1 = 28;
		o4 = 1;
		o5 = 2;
		o6 = 12;
		o7 = 4;
		o9 = 35;
		p = 4;
		p0 = 6;
		p1 = 29;
		p4 = 2;
		p6 = 13;
		p7 = 5;
		p8 = 0;
		p9 = 36;
		q = 5;
		q0 = 7;
		q1 = 30;
		q4 = 3;
		q6 = 14;
		q7 = 6;
		q8 = 1;
		q9 = 37;
		r = 6;
		r0 = 8;
		r1 = 31;
		r3 = 0;
		r4 = 4;
		r5 = 0;
		r6 = 15;
		r8 = 2;
		r9 = 38;
		s = 7;
		s0 = 9;
		s1 = 32;
		s3 = 1;
		s4 = 5;
		s5 = 1;
		s6 = 16;
		s8 = 3;
		s9 = 39;
		t = 8;
		t0 = 10;
		t1 = 33;
		t3 = 2;
		t4 = 6;
		t5 = 2;
		t6 = 17;
		t8 = 4;
		t9 = 40;
		u0 = 11;
		u1 = 34;
		u3 = 3;
		u4 = 7;
		u5 = 3;
		u6 = 18;
		u7 = 0;
		u8 = 5;
		u9 = 41;
		v0 = 12;
		v1 = 35;
		v4 = 8;
		v5 = 4;
		v6 = 19;
		v7 = 1;
		v8 = 6;
		v9 = 42;
		// Starts the second short lowercase run at 0, so w and l hold the same number, as do x and
		// m, and y and n.
		w = 0;
		w0 = 13;
		w1 = 36;
		w4 = 9;
		w6 = 20;
		w7 = 2;
		w8 = 7;
		w9 = 43;
		x = 1;
		x0 = 14;
		x1 = 37;
		x3 = 0;
		x6 = 21;
		x7 = 3;
		x8 = 8;
		x9 = 44;
		y = 2;
		y0 = 15;
		// Holds 39 although x1 holds 37: among the lowercase names ending in 1, which otherwise
		// climb by one from a1 at 14 to z1 at 40, the value 38 is skipped.
		y1 = 39;
		y3 = 1;
		y4 = 0;
		y6 = 22;
		y7 = 4;
		y8 = 9;
		y9 = 45;
		z0 = 16;
		z1 = 40;
		z2 = 0;
		z3 = 2;
		z4 = 1;
		z6 = 23;
		z7 = 5;
		z8 = 10;
		// z9 gets 46 and A9 47, so a9 at 21 through z9 and on through M9 at 59 form one unbroken
		// run of 39 values. The block and the array initializers read no other class, so
		// initializing this class cannot loop back into code that would see a field still at its
		// default 0.
		z9 = 46;
	}
}
