/*
 * Holds fixed navigation data for three books keyed by "guide", "history" and "atlas": page
 * counts, byte sizes and hash strings per book, plus a table of contents that entries builds on
 * demand. Each table pairs a zero-based page index with a heading in ascending page order. The
 * last index of each table is one below that book's page count: 90 of 91, 27 of 28 and 813 of 814.
 * An unrecognised key yields an empty table rather than an error.
 */
package com.gallavex.worldcalendars;

final class EditorialBookIndex {
    /**
     * Page counts per book; each index in the matching table runs from 0 to the count minus one.
     */
    static final int GUIDE_PAGES = 91;
    static final int HISTORY_PAGES = 28;
    static final int ATLAS_PAGES = 814;
    /**
     * Byte sizes for the same three books, paired by name prefix with the page counts above.
     */
    static final long GUIDE_BYTES = 23384L;
    static final long HISTORY_BYTES = 7200L;
    static final long ATLAS_BYTES = 213802L;
    /**
     * Hash strings for the same three books, each 64 lowercase hexadecimal characters.
     */
    static final String GUIDE_HASH =
        "20716e6f15fad755a456e50d7bd8f725f02baba5322b15f119516e499813ba48";
    static final String HISTORY_HASH =
        "c720fa950aa86657ac59f3662d2bc97ac1495c2849e7a0e3030f7f6e71c09f41";
    static final String ATLAS_HASH =
        "a3b37a081db94ce40e504137e62d83a44e943f4aaba22b551fa02700c16a2c94";

    /**
     * Private constructor: the class only holds static data and is never instantiated.
     */
    private EditorialBookIndex() {
    }

    /**
     * Builds a fresh array on every call, so a caller may modify the result without affecting
     * later calls. The key must be non-null, because a switch on a String throws
     * NullPointerException when given null.
     */
    static PdfIndex.Entry[] entries(String which) {
        switch (which) {
            // Guide indices ascend but are not consecutive. Contents sits at 2 and chapter 01 at
            // 5, so pages 3 and 4 have no heading of their own. From index 73 the numbered
            // sections 20 to 26 are interleaved with unnumbered subheadings on their own pages.
            case "guide": return new PdfIndex.Entry[] {
                new PdfIndex.Entry(0, "Cover"),
                new PdfIndex.Entry(1, "Using this guide"),
                new PdfIndex.Entry(2, "Contents"),
                new PdfIndex.Entry(5, "01  Getting Started"),
                new PdfIndex.Entry(8, "02  The Twelve Calendars"),
                new PdfIndex.Entry(10, "03  Cultural Dates & Celebrations"),
                new PdfIndex.Entry(11, "04  Universal Date Tools"),
                new PdfIndex.Entry(14, "05  My Calendar & Anniversaries"),
                new PdfIndex.Entry(22, "06  Cultural Almanac"),
                new PdfIndex.Entry(24, "07  Calendar Atlas & Cultural Seasons"),
                new PdfIndex.Entry(26, "08  Astronomical Calendar"),
                new PdfIndex.Entry(31, "09  Calendar Explorer"),
                new PdfIndex.Entry(34, "10  Ancient Calendars"),
                new PdfIndex.Entry(39, "11  The History of Time"),
                new PdfIndex.Entry(45, "12  Time & Life"),
                new PdfIndex.Entry(50, "13  Cultural Travel Planner"),
                new PdfIndex.Entry(54, "14  Calendar Laboratory"),
                new PdfIndex.Entry(60, "15  Universal Search"),
                new PdfIndex.Entry(62, "16  Offline, Privacy & Backup"),
                new PdfIndex.Entry(64, "17  Practical Tutorials"),
                new PdfIndex.Entry(67, "18  FAQ & Troubleshooting"),
                new PdfIndex.Entry(69, "19  The offline PDF reader"),
                new PdfIndex.Entry(70, "Scientific coverage and sources"),
                new PdfIndex.Entry(71, "Scientific sources"),
                new PdfIndex.Entry(72, "Edition record"),
                new PdfIndex.Entry(73, "20  Visual refinement, full screen & Widget Studio"),
                new PdfIndex.Entry(74, "Daily agenda footer"),
                new PdfIndex.Entry(75, "Widget appearance and privacy"),
                new PdfIndex.Entry(76, "21  Full-screen calendar, personal events & quick Backup"),
                new PdfIndex.Entry(77, "Create a personal event"),
                new PdfIndex.Entry(78, "Quick Backup access"),
                new PdfIndex.Entry(79, "Personalize module order"),
                new PdfIndex.Entry(80, "22  Advanced Interactive Widget"),
                new PdfIndex.Entry(81, "Advanced Widget Studio"),
                new PdfIndex.Entry(82, "Smart footer and refresh"),
                new PdfIndex.Entry(83, "23  Quick Colour Studio"),
                new PdfIndex.Entry(87, "24  Elegant calendar and language selection"),
                new PdfIndex.Entry(88, "25  Day agenda and colour borders"),
                new PdfIndex.Entry(89, "Compact theme bar and landscape agenda"),
                new PdfIndex.Entry(90, "26  Scientific coverage & renewal")
            };
            // History has one heading on every page from 0 to 27, so this table's 28 entries match
            // HISTORY_PAGES exactly.
            case "history": return new PdfIndex.Entry[] {
                new PdfIndex.Entry(0, "Cover"),
                new PdfIndex.Entry(1, "Contents"),
                new PdfIndex.Entry(2, "Contents, continued"),
                new PdfIndex.Entry(3, "01  A date in twelve calendars"),
                new PdfIndex.Entry(4, "02  The twelve systems"),
                new PdfIndex.Entry(5, "03  A complete month on a phone"),
                new PdfIndex.Entry(6, "04  Days that return"),
                new PdfIndex.Entry(7, "05  A calendar with a cultural atlas"),
                new PdfIndex.Entry(8, "06  The sky enters the calendar"),
                new PdfIndex.Entry(9, "07  An agenda that can travel as a file"),
                new PdfIndex.Entry(10, "08  One Wednesday, four labels"),
                new PdfIndex.Entry(11, "09  Beyond the civil calendar"),
                new PdfIndex.Entry(12, "10  Instruments for measuring time"),
                new PdfIndex.Entry(13, "11  A laboratory beside the museum"),
                new PdfIndex.Entry(14, "12  Time in one person’s life"),
                new PdfIndex.Entry(15, "13  Planning a journey"),
                new PdfIndex.Entry(16, "14  Rules for a hypothetical calendar"),
                new PdfIndex.Entry(17, "15  A common index"),
                new PdfIndex.Entry(18, "16  The architecture beneath the month"),
                new PdfIndex.Entry(19, "17  What the 2.0.0 record established"),
                new PdfIndex.Entry(20, "18  A documented boundary"),
                new PdfIndex.Entry(21, "19  An Android application and its reader"),
                new PdfIndex.Entry(22, "20  From dossiers to an installed build"),
                new PdfIndex.Entry(23, "21  A library of three books"),
                new PdfIndex.Entry(24, "22  The day agenda on Android"),
                new PdfIndex.Entry(25, "23  Scientific and historical references"),
                new PdfIndex.Entry(26, "24  Time standards and project records"),
                new PdfIndex.Entry(27, "25  Epilogue: from a day to an appointment")
            };
            // Atlas front matter fills indices 0 to 5, and chapters begin at 9. The appendices and
            // companion sections after the epilogue lead to End of the atlas at 812 and Back cover
            // at 813, which close the 814-page range.
            case "atlas": return new PdfIndex.Entry[] {
                new PdfIndex.Entry(0, "Cover"),
                new PdfIndex.Entry(1, "Public Review Edition 1 — Edition note"),
                new PdfIndex.Entry(2, "Title page"),
                new PdfIndex.Entry(3, "Preface"),
                new PdfIndex.Entry(4, "A guide to the atlas"),
                new PdfIndex.Entry(5, "Contents"),
                new PdfIndex.Entry(9, "Chapter 1. What Is Time?"),
                new PdfIndex.Entry(16, "Chapter 2. The Second and the Language of Measurement"),
                new PdfIndex.Entry(23, "Chapter 3. Time in Classical Mechanics"),
                new PdfIndex.Entry(30, "Chapter 4. Entropy and the Arrow of Time"),
                new PdfIndex.Entry(37, "Chapter 5. The Philosophy and Experience of Time"),
                new PdfIndex.Entry(45, "Chapter 6. Reading the Sky and the Seasons"),
                new PdfIndex.Entry(52, "Chapter 7. Archaeology and the Origins of Reckoning"),
                new PdfIndex.Entry(60, "Chapter 8. Writing, Administration and the First Recorded Dates"),
                new PdfIndex.Entry(68, "Chapter 9. Calendars and Clocks: Two Ways of Ordering Time"),
                new PdfIndex.Entry(75, "Chapter 10. Gregorian and Julian Calendars"),
                new PdfIndex.Entry(84, "Chapter 11. The Islamic Calendar: Lunar Months and Authority"),
                new PdfIndex.Entry(91, "Chapter 12. The Hebrew Calendar: A Lunisolar System"),
                new PdfIndex.Entry(98, "Chapter 13. The Chinese Calendar: Moons and Solar Terms"),
                new PdfIndex.Entry(106, "Chapter 14. The Calendars of South Asia: Tamil, Saka and Bikram Sambat"),
                new PdfIndex.Entry(116, "Chapter 15. Persian and Ethiopian Calendars"),
                new PdfIndex.Entry(124, "Chapter 16. Thai Buddhist and Japanese Era Reckoning"),
                new PdfIndex.Entry(132, "Chapter 17. A Comparative Atlas of Calendars and Reform"),
                new PdfIndex.Entry(142, "Chapter 18. Ancient Egypt: The Nile, the Stars and the Civil Year"),
                new PdfIndex.Entry(150, "Chapter 19. Mesopotamia: Months, Intercalation and Recorded Time"),
                new PdfIndex.Entry(158, "Chapter 20. Ancient Greece: Civic Calendars and Astronomical Cycles"),
                new PdfIndex.Entry(165, "Chapter 21. Rome: From Republican Reckoning to the Julian Reform"),
                new PdfIndex.Entry(174, "Chapter 22. Mesoamerica: Maya and Mexica Systems of Time"),
                new PdfIndex.Entry(185, "Chapter 23. Ancient China: Calendars, Astronomy and Imperial Authority"),
                new PdfIndex.Entry(193, "Chapter 24. Ancient South Asia and Other Traditions of Reckoning"),
                new PdfIndex.Entry(202, "Chapter 25. The Arithmetic of Calendar Design"),
                new PdfIndex.Entry(211, "Chapter 26. Leap Years, Intercalation and Calendar Drift"),
                new PdfIndex.Entry(219, "Chapter 27. Lunisolar Synchronisation and Cycle Mathematics"),
                new PdfIndex.Entry(229, "Chapter 28. Julian Date and the Art of Calendar Conversion"),
                new PdfIndex.Entry(237, "Chapter 29. Perpetual Calendars and Numerical Reliability"),
                new PdfIndex.Entry(246, "Chapter 30. Earth's Rotation and the Meaning of a Day"),
                new PdfIndex.Entry(254, "Chapter 31. The Geometry of Orbits"),
                new PdfIndex.Entry(262, "Chapter 32. The Moon: Phases, Illumination and Orbital Periods"),
                new PdfIndex.Entry(274, "Chapter 33. Seasons, Equinoxes and Solstices"),
                new PdfIndex.Entry(282, "Chapter 34. Sunrise, Sunset, Twilight and Polar Skies"),
                new PdfIndex.Entry(291, "Chapter 35. Precession, Nutation and the Science of Ephemerides"),
                new PdfIndex.Entry(303, "Chapter 36. Solar Eclipses: Geometry and Global Classification"),
                new PdfIndex.Entry(313, "Chapter 37. Lunar Eclipses and the Earth's Shadow"),
                new PdfIndex.Entry(325, "Chapter 38. Eclipse Seasons, Nodes and the Saros"),
                new PdfIndex.Entry(335, "Chapter 39. Predicting Eclipses: Catalogues, Paths and Local Circumstances"),
                new PdfIndex.Entry(346, "Chapter 40. Transits, Occultations and Other Celestial Events"),
                new PdfIndex.Entry(359, "Chapter 41. Clocks Before the Escapement"),
                new PdfIndex.Entry(372, "Chapter 42. Astronomical Instruments and Mechanical Worlds"),
                new PdfIndex.Entry(384, "Chapter 43. Escapements, Pendulums and Portable Time"),
                new PdfIndex.Entry(396, "Chapter 44. Marine Chronometers and the Longitude Problem"),
                new PdfIndex.Entry(410, "Chapter 45. From Telegraph Signals to Quartz and Atomic Clocks"),
                new PdfIndex.Entry(422, "Chapter 46. New Years, Seasons and the Cultural Almanac"),
                new PdfIndex.Entry(435, "Chapter 47. Sacred Rhythms: Islamic, Jewish and Christian Traditions"),
                new PdfIndex.Entry(445, "Chapter 48. Living Traditions Across Asia"),
                new PdfIndex.Entry(455, "Chapter 49. Time, Institutions, Work and Power"),
                new PdfIndex.Entry(465, "Chapter 50. Measuring a Lifetime: Age, Anniversaries and Personal Chronology"),
                new PdfIndex.Entry(475, "Chapter 51. A Human Life Beneath the Cosmos"),
                new PdfIndex.Entry(484, "Chapter 52. Biological Clocks, Lifespan and Generations"),
                new PdfIndex.Entry(499, "Chapter 53. Longitude, Latitude and Local Solar Time"),
                new PdfIndex.Entry(509, "Chapter 54. Greenwich, Standard Time and the Date Line"),
                new PdfIndex.Entry(518, "Chapter 55. Navigation, Satellite Systems and Global Clock Networks"),
                new PdfIndex.Entry(531, "Chapter 56. Travelling Through Cultural and Astronomical Time"),
                new PdfIndex.Entry(541, "Chapter 57. Special Relativity and Proper Time"),
                new PdfIndex.Entry(552, "Chapter 58. Gravitation and the Geometry of Time"),
                new PdfIndex.Entry(563, "Chapter 59. The Future of Precision: Time Scales, Optical Clocks and Networks"),
                new PdfIndex.Entry(576, "Chapter 60. Cosmological Time and the Unfinished Problem of Time"),
                new PdfIndex.Entry(588, "Epilogue — Reading the World in Time"),
                new PdfIndex.Entry(589, "Reference apparatus"),
                new PdfIndex.Entry(590, "Appendix A — Comparative Calendar Atlas"),
                new PdfIndex.Entry(592, "Appendix B — Mathematical and Conversion Conventions"),
                new PdfIndex.Entry(593, "Appendix C — Historical Timeline and Instrument Register"),
                new PdfIndex.Entry(595, "Appendix D — Astronomical Terminology and Time Scales"),
                new PdfIndex.Entry(597, "Appendix E — Consolidated Source Notes and Bibliography"),
                new PdfIndex.Entry(662, "Appendix F — Scientific and Cultural Glossary"),
                new PdfIndex.Entry(676, "Appendix G — Subject Index and Edition Record"),
                new PdfIndex.Entry(684, "Supplemental source references"),
                new PdfIndex.Entry(687, "Computational companions"),
                new PdfIndex.Entry(688, "Formula text and source register"),
                new PdfIndex.Entry(698, "Illustration directory"),
                new PdfIndex.Entry(705, "Figure notes and data previews"),
                new PdfIndex.Entry(812, "End of the atlas"),
                new PdfIndex.Entry(813, "Back cover")
            };
            // Any other key returns an empty array, including a different letter case such as
            // "Guide", because String switches compare case-sensitively.
            default: return new PdfIndex.Entry[0];
        }
    }
}
